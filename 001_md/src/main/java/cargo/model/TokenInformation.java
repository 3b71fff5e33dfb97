/*
 * Describes the token holding the key in a renewal request: label, manufacturer, model, serial
 * number, slot id and module, stored as given.
 */
package cargo.model;

public final class TokenInformation {

  public String label;
  public String manufacturer_id;
  public String model;
  public String serial_number;
  public long slot_id;
  public String module;

  public TokenInformation(String label, String manufacturer_id, String model, String serial_number, long slot_id,
      String module) {
    this.label = label;
    this.manufacturer_id = manufacturer_id;
    this.model = model;
    this.serial_number = serial_number;
    this.slot_id = slot_id;
    this.module = module;
  }

}
