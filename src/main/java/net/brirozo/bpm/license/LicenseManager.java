/*
 * Validates the license file under a home directory. check reads the file as an XStream-serialized
 * Map, takes the value under key "0" as the number of licensed users and compares it with the
 * static PartyManager.user_num, using whatever that field holds when check runs. Each failure is
 * raised as an IOException with a message; success only writes an info log line.
 */
package net.brirozo.bpm.license;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import net.brirozo.bpm.resource.PartyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 授权管理类，检查引擎目录下的授权文件。
 * 授权文件是XStream保存的Map: "0" 授权用户数, "3" 授权日期, "4" 客户, "6" 版本。
 */
public class LicenseManager {

    private static final Log log = LogFactory.getLog(LicenseManager.class);

    private String fileName;

    public LicenseManager(String home, String fileName) {
        this.fileName = home + File.separatorChar + fileName;
    }

    /**
     * 检查授权，没有有效的授权时抛出IOException
     */
    public void check() throws IOException {
        File file = new File(fileName);
        // Missing paths and directories both fail here, before any reading is attempted.
        if (!file.isFile()) {
            throw new IOException("license file not found: " + fileName);
        }
        Map map;
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            // Any runtime failure inside this block, including a ClassCastException when the root
            // object is not a Map, becomes an IOException. The reader is closed in every case.
            map = (Map) new XStream().fromXML(reader);
        } catch (RuntimeException e) {
            throw new IOException("license file can not be read: " + fileName);
        } finally {
            reader.close();
        }
        String userNumber = map == null ? null : (String) map.get("0");
        // A null map, a missing key and a blank value all count as granting no users.
        if (userNumber == null || userNumber.trim().equals("")) {
            throw new IOException("license grants no user");
        }
        int licensed;
        try {
            // Surrounding spaces are trimmed first, so " 50 " parses as 50.
            licensed = Integer.parseInt(userNumber.trim());
        } catch (NumberFormatException e) {
            throw new IOException("license user number is invalid: " + userNumber);
        }
        // Equal counts pass: 50 users under a license for 50 is accepted, while 51 is rejected.
        if (PartyManager.user_num > licensed) {
            throw new IOException("organization has " + PartyManager.user_num + " users, license allows "
                    + licensed);
        }
        // Customer and version are only logged, not checked; missing keys print as null.
        log.info("license checked: customer " + map.get("4") + ", version " + map.get("6"));
    }
}
