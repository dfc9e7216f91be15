/*
 * Carries an analysis failure as one of a fixed set of kinds plus a free-form context string.
 * NCAnalysis.startAnalysis catches it, adds only the kind's description to its errors, and clears
 * the results.
 */
package fr.belsarel.WoPANets.analysis.nc.model;

public class NCException extends Exception
{

	private static final long serialVersionUID = 1L;

	public static enum ETypeException
	{
		PRE_CALCUL_FAILED("Pre calculation failed"),

		CYCLE_FOUND("Recursive dependencies have been detected"),

		NETWORK_CAPACITY_EXCEDEED("Network capacity exceeded"),

		OPTIM_CUT_DEADLINE_EXCEEDED("Deadline exceeded while optimization"),

		OPTIM_CUT_BEST_UNREACHABLE("Delay exceeded while optimization");

		private String description;

		private ETypeException(String description)
		{
			this.description = description;
		}

		public String getDescription()
		{
			return description;
		}
	}

	private ETypeException type;
	private String context;

	public ETypeException getType()
	{
		return type;
	}

	public String getContext()
	{
		return context;
	}

	public NCException(ETypeException type, String context)
	{
		// super() leaves the exception message null, so the failure details live only in type and
		// context.
		super();
		this.type = type;
		this.context = context;
	}
}
