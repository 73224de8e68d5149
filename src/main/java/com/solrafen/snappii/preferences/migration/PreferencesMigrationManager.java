/*
 * Finds the preferences migration for a versioned prefs object by a naming rule and creates it
 * through reflection with its public no-argument constructor. It returns null when the class is
 * missing, is not a `PreferencesMigration`, or cannot be created, and it logs which of these cases
 * happened.
 */
package com.solrafen.snappii.preferences.migration;

import android.content.Context;

import com.solrafen.snappii.preferences.VersionedPrefs;

import java.util.Locale;

import timber.log.Timber;

public class PreferencesMigrationManager {
    public static <T extends VersionedPrefs> PreferencesMigration<T> create(Context context, T versionedPrefs) {
        final String migrationClassName = getMigrationClassName(versionedPrefs.getClass());
        PreferencesMigration<T> result = null;
        final ClassLoader classLoader = context.getClassLoader();

        try {
            // `asSubclass` throws `ClassCastException` when the loaded class does not implement
            // `PreferencesMigration`, which the catch below reports as a wrong type.
            final Class<? extends PreferencesMigration> migrationClass = classLoader.loadClass(migrationClassName)
                    .asSubclass(PreferencesMigration.class);

            if (migrationClass != null) {
                // The generic cast is unchecked, so the prefs type a migration expects is not
                // verified here.
                result = (PreferencesMigration<T>) migrationClass.getConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            Timber.w("Migration class for" + migrationClassName + " not found");
        } catch (ClassCastException e) {
            Timber.e("Migration class " + migrationClassName + " has wrong type");
        } catch (NoSuchMethodException e) {
            Timber.e("Migration class " + migrationClassName + " doesn't have default constructor");
        } catch (IllegalAccessException e) {
            Timber.e("Constructor of migration class " + migrationClassName + " has wrong access modifier");
        } catch (Exception ex) {
            Timber.e("Can not instantiate migration class " + migrationClassName);
        }

        return result;
    }

    private static String getMigrationClassName(final Class<?> prefsClass) {
        final String packageName = PreferencesMigration.class.getPackage().getName();
        // For example, AppPrefs gives
        // "com.solrafen.snappii.preferences.migration.AppPrefsMigration". Only the simple name
        // is used, so a migration must live in this package whatever package the prefs class is
        // in.
        return String.format(Locale.US, "%s.%s%s", packageName, prefsClass.getSimpleName(), "Migration");
    }
}
