/*
 * A Gson adapter that reads a navigation theme object from JSON and turns each known color
 * property into an int color on a NavigationTheme. The Gson instance passed in parses each color
 * value as an SColor. Its int form is then stored through the setter that matches the property
 * name.
 */
package com.solrafen.snappii.json.adapters.themes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.config.themes.common.SColor;

import java.io.IOException;

import timber.log.Timber;

public class NavigationThemeTypeAdapter extends TypeAdapter<NavigationTheme> {
    private final Gson gson;

    public NavigationThemeTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, NavigationTheme value) throws IOException {

    }

    @Override
    public NavigationTheme read(JsonReader in) throws IOException {
        // Stays null when the JSON value is a null literal, so a null theme property yields a null
        // theme rather than a default one.
        NavigationTheme theme = null;

        if (in.peek() == JsonToken.NULL) {
            // The null token must be consumed so the reader ends up past this value for the
            // enclosing parser.
            in.nextNull();
        } else {
            theme = new NavigationTheme();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                switch (name) {
                    case "navMenuBgColor": {
                        // Delegating to gson lets the adapter registered for SColor handle the
                        // color format. The call advances the reader past the whole value.
                        SColor color = gson.fromJson(in, SColor.class);
                        theme.setBackgroundColor(color.getIntColor());
                        break;
                    }
                    case "navMenuFgColor": {
                        SColor color = gson.fromJson(in, SColor.class);
                        theme.setForegroundColor(color.getIntColor());
                        break;
                    }
                    case "selItemBgColor": {
                        SColor color = gson.fromJson(in, SColor.class);
                        theme.setSelectBackgroundColor(color.getIntColor());
                        break;
                    }
                    case "selItemFgColor": {
                        SColor color = gson.fromJson(in, SColor.class);
                        theme.setSelectForegroundColor(color.getIntColor());
                        break;
                    }
                    case "dividerColor": {
                        SColor color = gson.fromJson(in, SColor.class);
                        theme.setDividerColor(color.getIntColor());
                        break;
                    }
                    case "snheaderFgColor": {
                        SColor color = gson.fromJson(in, SColor.class);
                        theme.setHeaderColor(color.getIntColor());
                        break;
                    }
                    // An unknown key is logged and its whole value is skipped, whether scalar,
                    // array or object, so extra properties do not stop parsing.
                    default: {
                        Timber.w("Unexpected theme property: " + name);
                        in.skipValue();
                        break;
                    }
                }
            }
            // Pairs with beginObject above and must run only after every name and value has been
            // consumed.
            in.endObject();
        }

        return theme;
    }
}
