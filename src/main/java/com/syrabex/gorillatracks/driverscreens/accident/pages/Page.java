/*
 * Names the accident wizard's pages and maps each constant to a fresh WizardPage instance, so
 * navigation passes enum values and builds a new page object on each request.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

public enum Page {
    PHOTOS,
    WITNESSES,
    EDIT_WITNESS,
    POLICE_REPORT,
    ;
    public static WizardPage getPage(Page page){
        switch (page){
            case PHOTOS:
                return new PagePhotos();
            case WITNESSES:
                return new PageWitnesses();
            case EDIT_WITNESS:
                return new PageEditWitness();
            case POLICE_REPORT:
                return new PagePoliceReport();
        }
        // Reached only if a constant has no case above; it falls back to the photos page.
        return new PagePhotos();
    }

    public WizardPage getPage(){
        return getPage(this);
    }
}
