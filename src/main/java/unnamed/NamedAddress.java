package unnamed;

/** A device address with an optional label. */
public class NamedAddress {
    public String address = "";
    public String label = "";   // optional, blank = just the address
    public long timestamp;
    public int index;

    public String getDisplayName() {
        return (label == null || label.length() == 0) ? address : label + " (" + address + ")";
    }
}
