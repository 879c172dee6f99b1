/*
 * Checks the device, process, package, file and crash-storage helpers against real sources: this
 * machine's /proc and /sys, the example app's manifest, and files written to a temp directory.
 * Expected values come from reading the same sources directly, for instance MemTotal from
 * /proc/meminfo, so the tests follow whatever Linux host runs them. The process test starts a real
 * background process that outlives its shell, so it kills that process in its finally block.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanviza.activities.AutoUpdateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Device and ProcessUtils on this machine's /proc and /sys, PackageUtils on the example app,
 * FileUtils and Storage on files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHelpersTest {

    @Test
    public void deviceReadsMemoryAndEveryCpu() throws Exception {
        long total = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            // Keeps only the digits of the MemTotal line, so "MemTotal:  16384 kB" gives 16384.
            total = line.startsWith("MemTotal:") ? Long.parseLong(line.replaceAll("\\D", "")) : total;
        }
        // Counts cpu0, cpu1 and so on, but not entries such as cpufreq.
        String[] cpus = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+"));
        Device device = new Device();
        assertEquals(total, device.getMemorySize());
        assertEquals(cpus.length, device.getNumCores());
        JSONObject data = device.getDeviceData(RuntimeEnvironment.getApplication());
        assertEquals(String.valueOf(total), data.getString("memorySize"));
        assertEquals("35", data.getString("apiLevel"));
        // A second call, even with a null context, returns the same object, so the data is built
        // once and kept.
        assertSame(data, device.getDeviceData(null));
    }

    @Test
    public void processUtilsFindLogcatByNameUidAndParent() throws Exception {
        // A copy of /bin/sleep named logcat, so its process reports Name logcat in /proc and is
        // owned by this user.
        Path logcat = Files.createDirectories(Paths.get("target/logcat-stand-in")).resolve("logcat");
        Files.copy(Paths.get("/bin/sleep"), logcat, StandardCopyOption.REPLACE_EXISTING);
        int uid = (Integer) Files.getAttribute(logcat, "unix:uid");
        // Started through a shell that ends at once: the process is left to whatever adopts orphans.
        Process shell = new ProcessBuilder("sh", "-c", logcat + " 30 >/dev/null & echo $!").start();
        // The first output line is the pid that the shell echoed.
        int pid = Integer.parseInt(new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine());
        shell.waitFor();
        Path status = Paths.get("/proc/" + pid + "/status");
        try {
            // Polls until the kernel reports the name logcat. Right after the fork the process
            // still carries the shell's name, until its exec.
            while (!Files.readAllLines(status).contains("Name:\tlogcat")) {
                Thread.sleep(10);
            }
            assertEquals(uid, ProcessUtils.getUidOfProcess(String.valueOf(pid)));
            // "self" and a pid that cannot exist both give -1.
            assertEquals(-1, ProcessUtils.getUidOfProcess("self"));
            assertEquals(-1, ProcessUtils.getUidOfProcess(Integer.MAX_VALUE));
            assertTrue((ProcessUtils.getLogcatZombiePIDS(uid) + ",").contains("," + pid + ","));
            assertEquals("", ProcessUtils.getLogcatZombiePIDS(uid + 1));
            // Whether the pid counts as a zombie follows its parent, which must be 1, and that
            // depends on what adopted it on this host.
            assertEquals(Files.readAllLines(status).contains("PPid:\t1"), ProcessUtils.isLogcatZombiePID(pid, uid));
            assertFalse(ProcessUtils.isLogcatZombiePID(pid, uid + 1));
            // This JVM is neither named logcat nor orphaned, so it does not count.
            assertFalse(ProcessUtils.isLogcatZombiePID((int) ProcessHandle.current().pid(), uid));
        } finally {
            // Killed in finally, since it would otherwise sleep on for 30 seconds after the test.
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        }
    }

    @Test
    public void packageUtilsFallBackOnUnknownPackages() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        assertEquals(7, PackageUtils.getVersionCode(context));
        assertTrue(PackageUtils.isPermissionsListedInManifest(context, "android.permission.INTERNET"));
        // Only the full permission name matches.
        assertFalse(PackageUtils.isPermissionsListedInManifest(context, "INTERNET"));
        // Callers cannot change the returned permission list.
        assertThrows(UnsupportedOperationException.class, () -> PackageUtils.getAppPermissions(context).add("x"));
        assertTrue(PackageUtils.getAllActivities(context).contains(AutoUpdateActivity.class.getName()));
        assertTrue(PackageUtils.isActivityAvailable(context, AutoUpdateActivity.class));
        // A plain Activity is not declared by the app, so it is not available.
        assertFalse(PackageUtils.isActivityAvailable(context, Activity.class));
        assertEquals("LanviZa example", PackageUtils.getAppName(pm, context.getPackageName()));
        assertEquals(34, PackageUtils.getTargetSdkVersion(pm, context.getPackageName()));
        // An unknown package gives null for the name and 0 for the target SDK instead of throwing.
        assertNull(PackageUtils.getAppName(pm, "no.such.app"));
        assertEquals(0, PackageUtils.getTargetSdkVersion(pm, "no.such.app"));
    }

    @Test
    public void filesAndCrashStorage() throws Exception {
        File dir = Files.createTempDirectory("lanviza-files").toFile();
        // The newline is dropped from the file name, so a\nb.txt is written as ab.txt, and the
        // content reads back as the same UTF-8 text.
        FileUtils.writeEntireFile(dir + "/a\nb.txt", "ü".getBytes("UTF-8"));
        assertEquals("ü", FileUtils.readEntireFile(new File(dir, "ab.txt")));
        // Writing to a directory's path fails and gives false.
        assertFalse(FileUtils.writeEntireFileSafely(dir, "x"));
        File map = new File(dir, "map");
        assertTrue(FileUtils.writeEntireFileSafely(map, Collections.singletonMap("k", "v")));
        assertEquals(Collections.singletonMap("k", "v"), FileUtils.readObject(map.getPath()));
        // Each read closes its file.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            FileUtils.readObject(map.getPath());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        Storage storage = new Storage(dir.getPath());
        assertNull(storage.readCrashes());
        // A null first argument names the crash file anonymous, and the file holds the JSON under
        // a data key.
        storage.saveCrash(null, new JSONObject().put("a", 1));
        File[] crashes = storage.readCrashes();
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().startsWith("lanviza-stacktrace.anonymous."));
        assertEquals("{\"data\":{\"a\":1}}", FileUtils.readEntireFile(crashes[0]));
        // A storage with no directory reads null, just as an empty directory did above.
        assertNull(new Storage(null).readCrashes());
    }
}
