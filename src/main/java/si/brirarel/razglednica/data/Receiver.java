package si.brirarel.razglednica.data;

/**
 * One addressee of the card, as stored in the naslovniki table. city holds the postal line.
 */
public class Receiver implements IElementData {

	private int id;
	private String first_name;
	private String last_name;
	private String street;
	private String city;
	private String country;
	private int frequency;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/**
	 * Counts one more card sent to this addressee.
	 */
	public void increaseFreq() {
		frequency++;
	}

	@Override
	public Object getData() {
		return this;
	}
}
