package seven.portugal.music.sh;

/**
 * The Home-as-up decision of a screen: whether it has been made yet and its answer.
 */
public class HomeAsUpState {

	/** True once useHomeAsUp holds the decision. */
	public boolean checked;

	/** Whether the action bar shows the Up caret on the home icon. */
	public boolean useHomeAsUp;
}
