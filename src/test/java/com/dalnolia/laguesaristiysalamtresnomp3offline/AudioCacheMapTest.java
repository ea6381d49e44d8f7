/*
 * Unit tests of AudioCacheMap on its own: eviction past capacity, which deletes the evicted files
 * and tells the listener, and the rules merge uses to pick a path.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pastCapacityOldestMappingsGoWithTheirFiles() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity is 2, and the listener records each evicted key along with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> told.add(key + " " + deleted));
        File a = tmp.newFile("a.mp3");
        // A non-empty directory cannot be deleted.
        File c = tmp.newFolder("c.mp3");
        assertTrue(new File(c, "inner").createNewFile());
        map.setFilePath("a", a.getPath());
        map.setItemFlag("b", true);
        map.setFilePath("c", c.getPath());
        // Adding c, the third key, evicted a, the oldest one, and deleted its file.
        assertEquals(asList("a true"), told);
        assertFalse(a.exists());
        assertFalse(map.hasItem("a"));

        map.setItemSize("d", 1); // drops b, which has no file: nobody is told
        map.setItemSize("e", 1);
        // d evicted b and e evicted c; c's directory survived, so c is reported with false.
        assertEquals(asList("a true", "c false"), told);
        assertTrue(map.hasItem("d") && map.hasItem("e") && !map.hasItem("b") && !map.hasItem("c"));
    }

    @Test
    public void mergeKeepsDownloadedMappings() {
        AudioCacheMap own = new AudioCacheMap(9, null);
        own.setFilePath("both", "/own");
        own.setFilePath("flagged", "/own");
        own.setItemFlag("flagged", true);
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setFilePath("both", "/other");
        other.setItemFlag("both", true);
        other.setFilePath("flagged", "/other");
        other.setFilePath("new", "/other");

        // The flagged side keeps its path: other's flagged "both" replaces own's, own's flagged
        // "flagged" stays, and keys own lacks are added.
        own.merge(other);
        assertEquals("/other", own.getFilePath("both"));
        assertEquals("/own", own.getFilePath("flagged"));
        assertEquals("/other", own.getFilePath("new"));
        // The flag of other's entry came along with its path.
        assertTrue(own.isCached("both"));
    }
}
