/*
 * Tests two kinds of settings storage. FileSettings keeps Gson-serialised objects in a JSON file
 * under a temporary folder, and ObjectProperty keeps them in SharedPreferences through a
 * VersionedPrefs. Each check reads through a fresh instance, so it only passes when the data was
 * actually written out. Corruption is handled in two different ways: a broken file throws, while a
 * broken single value reads as null.
 */
package com.solrafen.snappii.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gson fills these package-private fields by reflection, so the class needs no accessors.
     */
    static class Item {
        String name;
        int count;
    }

    /**
     * Every call makes a new VersionedPrefs over the same named preferences file, at version 1,
     * which lets one instance write and another read.
     */
    private static VersionedPrefs prefsNamed(final String name) {
        return new VersionedPrefs() {
            @Override
            protected SharedPreferences getSharedPreferences() {
                return RuntimeEnvironment.getApplication()
                        .getSharedPreferences(name, Context.MODE_PRIVATE);
            }

            @Override
            public int getImplementationVersion() {
                return 1;
            }
        };
    }

    @Test
    public void fileSettingsKeepAnObjectAcrossInstances() {
        Item item = new Item();
        item.name = "coffee";
        item.count = 3;
        // The file is named after the second argument, as "app42.json" in the folder root.
        new FileSettings(folder.getRoot(), "app42", new Gson()).putObject("item", item);

        Item read = new FileSettings(folder.getRoot(), "app42", new Gson()).getObject("item", Item.class);
        assertEquals("coffee", read.name);
        assertEquals(3, read.count);
        // A key that was never stored reads as null rather than throwing.
        assertNull(new FileSettings(folder.getRoot(), "app42", new Gson()).getObject("other", Item.class));
    }

    @Test(expected = JsonSyntaxException.class)
    public void corruptSettingsFileIsNotHidden() throws Exception {
        // The whole file fails to parse, and the JsonSyntaxException reaches the caller that the
        // test expects.
        Files.write("{broken", new File(folder.getRoot(), "app42.json"), StandardCharsets.UTF_8);
        new FileSettings(folder.getRoot(), "app42", new Gson()).getObject("item", Item.class);
    }

    @Test
    public void malformedValueInSettingsFileReadsAsNull() throws Exception {
        // The file itself is valid JSON. Its "item" value is a string holding the broken JSON
        // "{name:", which shows that each value is kept as its own JSON text.
        Files.write("{\"item\":\"{name:\"}", new File(folder.getRoot(), "app42.json"), StandardCharsets.UTF_8);
        assertNull(new FileSettings(folder.getRoot(), "app42", new Gson()).getObject("item", Item.class));
    }

    @Test
    public void objectPropertyKeepsValueForANewInstanceAndDropsCorruptOnes() {
        // The anonymous subclass keeps the generic type ArrayList<String>, so Gson can rebuild the
        // list.
        TypeToken<ArrayList<String>> type = new TypeToken<ArrayList<String>>() {
        };
        new ObjectProperty<>(prefsNamed("p"), new Gson(), "list", type)
                .set(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), new ObjectProperty<>(prefsNamed("p"), new Gson(), "list", type).get());

        // A truncated array written straight into the same key stands for a corrupt stored value.
        prefsNamed("p").getSharedPreferences().edit().putString("list", "[\"a\",").commit();
        assertNull(new ObjectProperty<>(prefsNamed("p"), new Gson(), "list", type).get());
    }
}
