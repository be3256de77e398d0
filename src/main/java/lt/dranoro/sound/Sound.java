package lt.dranoro.sound;

/**
 * Utility class to hold sound data.
 */
public class Sound {
	public int id = 0;
	public boolean loop = false;

	/**
	 * Defaults to playing once, without looping.
	 */
	public Sound(int id) {
		this(id, false);
	}

	public Sound(int id, boolean loop) {
		super();
		this.id = id;
		this.loop = loop;
	}
}
