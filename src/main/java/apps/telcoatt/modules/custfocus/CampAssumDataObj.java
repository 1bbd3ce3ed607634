package apps.telcoatt.modules.custfocus;

/**
 * The campaign settings (assumptions) saved for a customer view.
 */
public class CampAssumDataObj {

	/** The assumed attrition rate of the population, or null. */
	public Double ARRvalue;
}
