package app.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One settings page of a system, read from a "page" element of its definitions: a title, a help
 * key and the registers it lists. An entry with vid -1 is a section title held in tid.
 */
public class ItemLoader {

    /**
     * How a register on the page is edited: not at all, by its type, or as a room bit mask.
     */
    public enum ParamType {
        none, auto, BoostCFG, RoomInZone, RoomMask
    }

    public static class Item {
        public int vid;
        public String tid;
        public ParamType type;

        public Item(int vid, String tid, ParamType type) {
            this.vid = vid;
            this.tid = tid;
            this.type = type;
        }
    }

    private String title;
    private String helpKey;
    private List<Item> entries = new ArrayList<>();

    public ItemLoader(Element page) {
        title = page.getAttribute("title");
        helpKey = page.getAttribute("help");
        // Finds "item" elements at any depth under the page, in document order, which is the order
        // of the entries.
        NodeList items = page.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // A missing or non-numeric vid throws NumberFormatException, and a param that names no
            // ParamType throws IllegalArgumentException, so one bad item stops the whole page.
            entries.add(new Item(Integer.parseInt(item.getAttribute("vid")), item.getAttribute("tid"),
                    item.hasAttribute("param") ? ParamType.valueOf(item.getAttribute("param")) : ParamType.none));
        }
    }

    public String getTitle() {
        return title;
    }

    public String getHelpKey() {
        return helpKey;
    }

    public List<Item> getEntries() {
        return entries;
    }
}
