package elrerel;

/**
 * Hands a new GameScreen to the GameMidlet constructor.
 */
public class MgoLinkMIDlet extends GameMidlet {

	public MgoLinkMIDlet() {
		super(new GameScreen());
	}
}
