/*
 * Holds a Bluetooth device's name and address, and converts them to and from the bytes of a
 * "name,address" string.
 */
package gpsj.btgps;

public final class BtDeviceInfo {

	public String name = "";
	public String address = "";

	public BtDeviceInfo(String deviceName, String deviceAddress) {
		this.name = deviceName;
		this.address = deviceAddress;
	}

	public BtDeviceInfo(byte[] bytes) throws Exception {
		String descriptionString = new String(bytes);
		int commaPosition;
		// The name ends at the first comma and the address is everything after it. Input with no
		// comma throws.
		if ((commaPosition = descriptionString.indexOf(",", 0)) != -1) {
			name = descriptionString.substring(0, commaPosition);
			address = descriptionString.substring(commaPosition + 1,
					descriptionString.length());
		} else {
			throw new Exception("Nie mozna stworzyc BTUrzadzenieInfo");
		}
	}

	public final byte[] toBytes() {
		return (name + "," + address).getBytes();
	}
}
