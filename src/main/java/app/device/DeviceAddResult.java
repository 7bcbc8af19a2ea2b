/*
 * Outcome of adding a device; defaults mean failure and no id.
 */
package app.device;

public class DeviceAddResult {
  public boolean ok=false;
  public int devId=-1;
  public boolean updateRequired=false;
  public String minSoftVersion="";
}
