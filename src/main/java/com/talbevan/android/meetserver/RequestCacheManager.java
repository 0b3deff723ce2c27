/*
 * Records which version of each named file is already stored, keeping the name-to-version map in a
 * metadata file inside saveDir. The map is read from disk on the first isCached call, and the
 * whole file is rewritten on every put. Both public methods are synchronized, so the lazy load and
 * the writes do not interleave.
 */
package com.talbevan.android.meetserver;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RequestCacheManager
{
    /**
     * When this is null, nothing is read or written and the map lives only in memory.
     */
    private final File saveDir;
    private final String metaFileName;

    public RequestCacheManager(File saveDir, String metaFileName)
    {
        this.saveDir = saveDir;
        this.metaFileName = metaFileName;
    }

    public File getSaveDir()
    {
        return saveDir;
    }

    private final Map<String, String> fileVersionMap = new HashMap<String, String>();
    /**
     * Set after the first load attempt whether or not that attempt succeeded, so a missing or
     * unreadable file is not tried again.
     */
    private boolean loaded = false;

    private void load()
    {
        if (saveDir != null)
        {
            File file = new File(saveDir, metaFileName);

            if (file.exists())
            {
                DataInputStream input = null;

                try
                {
                    input = new DataInputStream(new FileInputStream(file));

                    // The file holds a 16-bit entry count followed by name and version pairs in
                    // modified UTF-8, in the same order save() writes them. Entries read before an
                    // I/O error stay in the map.
                    short size = input.readShort();
                    for (int i = 0; i < size; i++)
                    {
                        String fileName = input.readUTF();
                        String version = input.readUTF();
                        fileVersionMap.put(fileName, version);
                    }
                }
                catch (IOException e)
                {
                    Log.e("MeetApp", "Exception", e);
                }
                finally
                {
                    if (input != null)
                        try
                        { input.close(); }
                        catch (IOException e)
                        { }
                }
            }
        }
    }

    private void save()
    {
        if (saveDir != null)
        {
            File file = new File(saveDir, metaFileName);

            DataOutputStream output = null;

            try
            {
                // FileOutputStream truncates the old file, so each save replaces every stored
                // entry with the current map.
                output = new DataOutputStream(new FileOutputStream(file));
                output.writeShort(fileVersionMap.size());
                for (Map.Entry<String, String> entry : fileVersionMap.entrySet())
                {
                    output.writeUTF(entry.getKey());
                    output.writeUTF(entry.getValue());
                }
            }
            catch(IOException e)
            {
                Log.e("MeetApp", "Exception", e);
            }
            finally
            {
                if (output != null)
                    try
                    { output.close(); }
                    catch (IOException e)
                    { }
            }
        }
    }

    public synchronized boolean isCached(String fileName, String version)
    {
        if (!loaded)
        {
            load();
            loaded = true;
        }

        String localVersion = fileVersionMap.get(fileName);
        // Versions match only as equal strings, e.g. a stored "3" against a requested "3.0" gives
        // false, and an unknown file name or a null version also gives false.
        return localVersion != null && localVersion.equals(version);
    }

    public synchronized void put(String fileName, String version)
    {
        fileVersionMap.put(fileName, version);
        save();
    }
}
