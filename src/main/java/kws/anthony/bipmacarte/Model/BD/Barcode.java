package kws.anthony.bipmacarte.Model.BD;

/**
 * A stored card: its name, the barcode's data and format name, and its colour.
 */
public class Barcode {
    private long id;
    private String name;
    private String data;
    private String format;
    private int color;

    public Barcode(long id, String name, String data, String format, int color) {
        this.id = id;
        this.name = name;
        this.data = data;
        this.format = format;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getFormat() {
        return format;
    }

    public int getColor() {
        return color;
    }
}
