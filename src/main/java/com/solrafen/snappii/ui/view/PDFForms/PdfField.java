package com.solrafen.snappii.ui.view.PDFForms;

import java.util.Map;

/**
 * A field of a filled PDF form: its name, kind and value; a check box or radio button is on when
 * its value is its enable value. Some fields carry more values (a location, a map image).
 */
public class PdfField {
    public String name;
    public FieldType itemType;
    public String value;
    public String enableValue;
    public Map<String, String> additionalValues;
}
