/*
 * Operations a host activity provides to ContentFragment, which casts its activity to this type in
 * onAttach and forwards its navigation, progress, menu, back and background calls here.
 */
package com.syrabex.gorillatracks;

public interface ContentFragmentHolder {

    void startFragment(ContentFragment fragment);

    void startFragmentWithStacking(ContentFragment fragment);

    void removeFragmentFromBackStack(ContentFragment fragmentToRemove);

    void toggleMenu();

    void showProgress();

    void showProgress(int messageId);

    void showProgress(String message);

    void hideProgress();

    void back();

    void updateNavigation();

    void setMenuEnabled(boolean enabled);

    void setBackground(int resId);
}
