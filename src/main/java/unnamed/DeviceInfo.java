/*
 * Mutable holder of device identity fields. describe joins the brand label with the model, serial
 * and vendor when they are present, separated by " · ". count, minCount and maxCount are only
 * stored here.
 */
package unnamed;

/**
 * Identification details of a connected device.
 */
public class DeviceInfo {
    public Brand kind = Brand.UNKNOWN;
    public String label = "";
    public String model = "";
    public String serialNumber = "";
    public String vendor = "";
    public String notes = "";
    public int count;
    public int minCount;
    public int maxCount;

    public String kindLabel() {
        return kind == null ? "" : kind.label;
    }

    public String describe() {
        StringBuilder text = new StringBuilder(kindLabel());
        if (model != null && model.length() > 0) {
            text.append(" · ").append(model);
        }
        // "-" is treated like an empty value for serial and vendor, so it is left out of the
        // description.
        if (serialNumber != null && serialNumber.length() > 0 && !"-".equals(serialNumber)) {
            text.append(" · S/N ").append(serialNumber);
        }
        if (vendor != null && vendor.length() > 0 && !"-".equals(vendor)) {
            text.append(" · ").append(vendor);
        }
        return text.toString();
    }
}
