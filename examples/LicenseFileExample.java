import com.lanrivia.common.core.LicenseFile;
import com.lanrivia.common.core.LicenseSerialNumber;

import java.io.File;

/**
 * An example of the core module, run from source (see the README): a licence file in the folder
 * given as the argument stores a value and a serial number and saves them, and a second
 * LicenseFile reads them back.
 */
public class LicenseFileExample {

    public static void main(String[] args) {
        // Without an argument this throws; the folder must already exist for the save to succeed.
        File folder = new File(args[0]);
        File file = new File(folder, "license.dat");
        // optional key=value lines whose values stand where the licence file holds none
        File defaultsFile = new File(folder, "defaults.txt");
        // Both files get the same addresses, so the read-back is for this machine.
        String[] hardwareAddresses = { "00-11-22-33-44-55" };

        LicenseFile licenseFile = new LicenseFile(file, defaultsFile, hardwareAddresses);
        licenseFile.putValue("name", "Ann Lee");
        // A serial number whose check digits hold for key 0.
        licenseFile.add(new LicenseSerialNumber("PROD-12347-1575"));
        // Without this save, the second LicenseFile would find nothing on disk.
        licenseFile.saveContent();

        LicenseFile readBack = new LicenseFile(file, defaultsFile, hardwareAddresses);
        System.out.println("name: " + readBack.getValue("name"));
        LicenseSerialNumber[] serialNumbers = readBack.getSerialNumbers();
        for (int i = 0; i < serialNumbers.length; i++)
            System.out.println("serial number: " + serialNumbers[i].getText());
    }
}
