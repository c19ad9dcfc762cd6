/*
 * Lists the persisted model classes and, when run as a standalone Java program, has OrmLite read
 * their annotations and write a table configuration file into the app's raw resources. The classes
 * array is the single input: main hands it to writeConfigFile, which describes each listed class
 * in the generated file. A model class left out of the array gets no entry in that file, so adding
 * a database entity means adding it here and running main again.
 */
package com.syrabex.gorillatrack.model.utils;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.AccidentAudio;
import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatrack.model.database.AccidentWitness;
import com.syrabex.gorillatrack.model.database.Company;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogHistory;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.EldBatchData;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionParameter;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.database.Location;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Position;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedLog;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;

import java.io.File;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

  /**
   * Every class here must carry OrmLite table and field annotations for the generator to describe
   * it. Each entity appears once, including the unidentified-driver log and entry tables next to
   * their synced counterparts.
   */
  public static final Class<?>[] classes = new Class[] {
      Accident.class,
      AccidentAudio.class,
      AccidentImage.class,
      AccidentWitness.class,
      Company.class,
      DailyLog.class,
      DailyLogEntry.class,
      DailyLogHistory.class,
      DailyLogNote.class,
      DailyLogValue.class,
      Document.class,
      EldBatchData.class,
      EldDocument.class,
      FuelInfo.class,
      Inspection.class,
      InspectionFile.class,
      InspectionParameter.class,
      InspectionVehicleCondition.class,
      Location.class,
      PartDetails.class,
      Position.class,
      Trailer.class,
      UnIdentifiedDailyLog.class,
      UnIdentifiedSyncedLog.class,
      UnIdentifiedDailyLogEntry.class,
      UnIdentifiedSyncedDailyLogEntry.class,
      User.class,
      Vehicle.class,
      WorkOrder.class
  };

  /**
   * Runs on the build machine rather than on a device. The path is relative, so it resolves
   * against the working directory, and the program must be started from the module root for the
   * file to land in src/main/res/raw.
   */
  public static void main(String[] args) throws Exception {
    writeConfigFile(new File("src/main/res/raw/ormlite_config"), classes);
  }

}
