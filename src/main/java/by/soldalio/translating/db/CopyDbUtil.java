/*
 * Static helpers that move the application database file, named after the package, between
 * locations. copyDataBase writes the bundled asset into the app's databases folder.
 * copyExternalDataBase writes a copy from a folder on external storage into the same place.
 * exportDatabse copies the live database back out to external storage. The first two pass
 * IOException to the caller, while the export logs failures and returns normally.
 */
package by.soldalio.translating.db;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import by.soldalio.translating.fragment.WeekListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class CopyDbUtil {

   /**
    * Placed between the data directory and the file name, so the target is dataDir + "/databases/"
    * + packageName.
    */
   private static final String PATH_DB = "/databases/";

   /**
    * Private so the class is used only through its static methods.
    */
   private CopyDbUtil(){}


   /**
    * Память телефона, директория проекта
    *
    * @param cntx
    * @throws IOException
    */
   public static void copyDataBase(Context cntx) throws IOException {

      // The asset's name is the package name. If it is missing, open throws before any output file
      // is created or truncated.
      InputStream dbAssetsPlace = cntx.getAssets().open(cntx.getPackageName());

      String outFileNameData = "";

      // Either branch resolves to the databases folder under the app's data directory. One uses
      // ApplicationInfo.dataDir and the other a fixed /data/data path.
      if (Build.VERSION.SDK_INT >= 4.2) {
         outFileNameData = cntx.getApplicationInfo().dataDir + PATH_DB + cntx.getPackageName(); //путь к базе данных
      } else {
         outFileNameData = "/data/data/" + cntx.getPackageName() + PATH_DB + cntx.getPackageName();
      }

      // Creates or truncates the target file, so an existing database is replaced. It fails with
      // FileNotFoundException if the databases folder does not exist yet.
      OutputStream dbDataPlace = new FileOutputStream(outFileNameData);

      byte[] buffer = new byte[1024];
      int length;
      //Копируем данные.
      while ((length = dbAssetsPlace.read(buffer)) > 0) {
         dbDataPlace.write(buffer, 0, length);
      }
      //закрываем потоки
      dbAssetsPlace.close();

      dbDataPlace.flush();
      dbDataPlace.close();

   }

   /**
    * Внешняя память телефона, спец.директория
    *
    * @param context
    * @throws IOException
    */
   public static void copyExternalDataBase(Context context) throws IOException {

      // The source file sits in a fixed folder at the root of external storage. Opening it first
      // means a missing backup throws before the current database is truncated.
      String outFileName2 = Environment.getExternalStorageDirectory() + "/TotalClass/" + context.getPackageName();
      InputStream newDbMainLocation = new FileInputStream(outFileName2);

      String outFileNameData = "";

      if (Build.VERSION.SDK_INT >= 4.2) {
         //путь к базе данных на внутреннем накопителе
         outFileNameData = context.getApplicationInfo().dataDir + PATH_DB + context.getPackageName(); //путь к базе данных
      } else {
         outFileNameData = "/data/data/" + context.getPackageName() + PATH_DB + context.getPackageName();
      }
      // Opened only after the source opened successfully, so the existing database is overwritten
      // only when a copy is available.
      OutputStream oldDbMainLocation = new FileOutputStream(outFileNameData);

      byte[] buffer = new byte[1024];
      int length;
      //Копируем данные.
      while ((length = newDbMainLocation.read(buffer)) > 0) {
         oldDbMainLocation.write(buffer, 0, length);
      }
      //закрываем потоки
      newDbMainLocation.close();

      oldDbMainLocation.flush();
      oldDbMainLocation.close();
   }

   /**
    * сохранение БД во внешнее хранилище, перезапись происходит
    *
    * @param context
    */
   public static void exportDatabse(Context context) {
      try {
         //определяем пути к БД
         File sd = Environment.getExternalStorageDirectory();
         // currentDBPath is resolved under Environment.getDataDirectory(), giving the same
         // databases file that the copy methods write.
         File data = Environment.getDataDirectory();
         // If external storage is not writable, nothing is exported and the method returns without
         // any signal.
         if (sd.canWrite()) {
            String currentDBPath = "/data/" + context.getPackageName() + PATH_DB + context.getPackageName(); //путь к базе данных
            String backupDBPath = "/TotalClass/" + context.getPackageName(); //путь куда сохраняем БД
            File currentDB = new File(data, currentDBPath);
            // FileOutputStream fails if the backup folder does not exist. The exception is caught
            // and logged below.
            File backupDB = new File(sd, backupDBPath);
            // Without a database file there is nothing to export, so the method returns without
            // creating a backup.
            if (currentDB.exists()) {
               FileChannel src = new FileInputStream(currentDB).getChannel();
               FileChannel dst = new FileOutputStream(backupDB).getChannel();
               //копирование содержимого одного канала в другой.
               dst.transferFrom(src, 0, src.size());
               src.close();
               dst.close();
            }
         }
      } catch (Exception e) {
         // The exception is logged under the WeekListFragment tag and not rethrown, so callers
         // cannot tell whether the export succeeded.
         Log.e(WeekListFragment.class.getSimpleName(), e.getMessage());
         new Throwable(e);
      }
   }
}
