/*
 * Stand-in for the JSR-179 location API (javax.microedition.location): a named place. A landmark
 * read from or added to a LandmarkStore remembers its store and record.
 */
package javax.microedition.location;

public class Landmark {
	private final String name;
	private final String description;
	private final QualifiedCoordinates coordinates;
	private final AddressInfo addressInfo;
	String storeName;
	int recordId = -1;

	public Landmark(String name, String description, QualifiedCoordinates coordinates, AddressInfo addressInfo) {
		this.name = name;
		this.description = description;
		this.coordinates = coordinates;
		this.addressInfo = addressInfo;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public AddressInfo getAddressInfo() {
		return addressInfo;
	}
}
