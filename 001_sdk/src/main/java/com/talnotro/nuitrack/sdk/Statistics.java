/*
 * Counts init() attempts per package in a text file named stat in the app's files directory, with
 * one name:count line per entry. add() reads every line into a list and then rewrites the whole
 * file. It increments the matching entry, or appends a new entry with count 1. Banned callers are
 * counted under their name plus a .banned suffix, so allowed and banned attempts stay separate.
 */
package com.talnotro.nuitrack.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Statistics {
    static class Stat {
        protected String name;
        protected int count;
    }

    private String files_dir = null;

    Statistics(Context ctx)
    {
        files_dir = ctx.getFilesDir().getAbsolutePath();
    }

    @SuppressLint("DefaultLocale")
    public void add(final String package_name, boolean enabled)
    {
        // Each init() makes its own Statistics on a binder thread, so the file is guarded by the class
        synchronized (Statistics.class) {
            ArrayList<Stat> stats = new ArrayList<>();

            File file = new File(files_dir + "/stat");
            if (file.exists()) read(file, stats);

            String name = package_name.toLowerCase();
            // For example, a banned "Test" is stored as "test.banned".
            if (!enabled) name += ".banned";

            boolean package_exists = false;
            try {
                file.createNewFile();
                // Opening without append truncates the file, so every entry read earlier must be
                // written back below.
                FileOutputStream fos = new FileOutputStream(file);

                // Writes back each entry in read order and increments the one whose name matches.
                for (Stat stat : stats) {
                    if (stat.name.equals(name)) {
                        stat.count++;
                        package_exists = true;
                    }
                    String s = stat.name + ":" + stat.count + "\n";
                    fos.write(s.getBytes());
                }

                if (!package_exists) {
                    String s = name + ":" + "1" + "\n";
                    fos.write(s.getBytes());
                }
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void read(File file, ArrayList<Stat> stats)
    {
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = br.readLine()) != null) {
                // The name itself may contain ':' (shared uid names), so the count follows the last one
                int index_delimiter = line.lastIndexOf(":");
                // A line with no ':' is not added to the list, so the rewrite in add() drops it.
                if (index_delimiter < 0) continue;

                Stat stat = new Stat();
                stat.name = line.substring(0, index_delimiter);
                // For example, "a:b:3" gives the name "a:b" and the count 3.
                stat.count = Integer.parseInt(line.substring(index_delimiter+1));
                stats.add(stat);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
