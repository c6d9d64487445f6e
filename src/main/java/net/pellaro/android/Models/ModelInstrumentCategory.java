/*
 * Groups instruments under a name and a device string; ModelInstrument uses the device as a folder
 * in its URL and as a prefix of its file name. createFromXml reads only the name and device
 * attributes and returns an empty category, which ModelInstrument.createFromXml then fills through
 * add.
 */
package net.pellaro.android.Models;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ModelInstrumentCategory {
    private String name;
    private String device;
    private ArrayList<ModelInstrument> instruments = new ArrayList<ModelInstrument>();
    
    public ModelInstrumentCategory() {
    
    }
    
    public ModelInstrumentCategory(String name, String device) {
        this.name = name;
        this.device = device;
    }

    public void add(ModelInstrument inst) {
        instruments.add(inst);
    }

    public String getName() {
        return name;
    }

    public ArrayList<ModelInstrument> getInstruments() {
        // Returns the live list, so a caller's changes alter the category.
        return instruments;
    }

    public static ModelInstrumentCategory createFromXml(XmlPullParser parser) {
        ModelInstrumentCategory cat = new ModelInstrumentCategory();
        cat.name = parser.getAttributeValue(null, "name");
        cat.device = parser.getAttributeValue(null, "device");
        return cat;
    }

    public String getDevice() {
        return device;
    }

}
