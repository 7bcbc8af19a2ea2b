package app.version;

import java.util.ArrayList;

/**
 * A dotted numeric version such as "1.0.5.40". Parts compare as numbers from the left and missing
 * parts count as 0, so "1.0" equals "1.0.0" and "1.0.10" is newer than "1.0.9". A part without
 * leading digits reads as 0.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

    private final String text;
    private final int[] parts;

    public FirmwareVersion(String version) {
        this.text = version == null ? "" : version.trim();
        ArrayList<Integer> list = new ArrayList<>();
        if (!text.isEmpty()) {
            for (String part : text.split("\\.")) {
                int value = 0;
                for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
                    value = value * 10 + (part.charAt(i) - '0');
                }
                list.add(value);
            }
        }
        parts = new int[list.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = list.get(i);
        }
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int c = Integer.compare(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * The first two parts, e.g. "4.0" for hardware "4.0.2".
     */
    public String getMajorMinor() {
        return part(0) + "." + part(1);
    }

    /**
     * The version as it was given.
     */
    @Override
    public String toString() {
        return text;
    }
}
