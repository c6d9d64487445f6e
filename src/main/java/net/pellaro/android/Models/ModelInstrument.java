/*
 * Holds one instrument read from an XML element: its id, name, owning category, a restriction
 * flag, an icon flag, a new flag and a list of disabled integers. createFromXml fills a fresh
 * object from the parser's current element and registers it with the given category, so the
 * category must exist first. getUrl and getPath both build an .ogg name from the category's device
 * and the instrument id, one under the server URL and one as a flat name.
 */
package net.pellaro.android.Models;

import java.util.ArrayList;

import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;

public class ModelInstrument {
    private String id;
    private String name;
    private ModelInstrumentCategory category;
    /**
     * These defaults hold unless createFromXml finds the matching attribute.
     */
    private boolean restricted = false;
    private boolean icon = true;
    private boolean isNew = false;
    private int[] disabled = new int[0];
    
    public ModelInstrument() {
    }
    
    public ModelInstrument(String id, String name, ModelInstrumentCategory category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }
    
    public static ModelInstrument createFromXml(ModelInstrumentCategory cat, XmlPullParser parser) {
        ModelInstrument inst = new ModelInstrument();
        inst.id = parser.getAttributeValue(null, "id");
        inst.name = parser.getAttributeValue(null, "name");
        String free = parser.getAttributeValue(null, "free");
        // Only "0", in any case, restricts; free="1" or any other value leaves it unrestricted.
        if (free != null)
            inst.restricted = free.equalsIgnoreCase("0");
        String showIcon = parser.getAttributeValue(null, "icon");
        if (showIcon != null)
            inst.icon = showIcon.equalsIgnoreCase("1");
        inst.category = cat;
        // Each comma-separated piece must parse as an int, e.g. "2,5" gives {2, 5}; a bad piece
        // throws NumberFormatException before the category is touched.
        String[] dis = Util.fastSplit(parser.getAttributeValue(null, "disabled"), ',');
        inst.disabled = new int[dis.length];
        for (int i = 0; i < dis.length; i++) {
            inst.disabled[i] = Integer.parseInt(dis[i]);
        }
        String isNew = parser.getAttributeValue(null, "new");
        // An empty attribute counts as missing, and here the match on "1" is case-sensitive.
        if (isNew != null && isNew.length() > 0)
            inst.isNew = isNew.equals("1");
        // Registration comes last, so a failed parse never leaves a half-built instrument in the
        // category.
        cat.add(inst);
        return inst;
    }

    public ModelInstrumentCategory getCategory() {
        return category;
    }
    
    public String getId() {
        return id;
    }
    
    public String getUrl() {
        // With device "piano" and id "c4" this gives the server URL followed by
        // "/res/instruments/piano/c4.ogg"; a null category throws NullPointerException.
        return ModelSettings.instance().getServerUrl()+"/res/instruments/"+(getCategory().getDevice())+"/"+getId()+".ogg";
    }
    
    public String getPath() {
        // Same example gives "piano_c4.ogg", with no slash in the name.
        return getCategory().getDevice()+"_"+getId()+".ogg";
    }

    public int[] getDisabled() {
        return disabled;
    }

    public boolean isRestricted() {
        return restricted;
    }
    
    public boolean isIcon() {
        return icon;
    }
    
    public boolean isNew() {
        return isNew;
    }
    
    public interface ModelBankWithInstruments {
        public ModelInstrument getInstrument();
        public void setInstrument(ModelInstrument inst);
        public ArrayList<ModelInstrumentCategory> getCategories();
    }
    
}
