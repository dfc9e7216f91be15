package fr.belsarel.WoPANets.analysis.nc.model;

/**
 * Note that NodeType are important since alx symbols are used inside of this package
 *
 */
public enum NodeType
{
	/**
	 * These symbols go into default node names and to the technology naming service, so changing
	 * one changes node names and thus NCNetwork keys.
	 */
	SWITCH_CORE("SW_CORE"), SWITCH_IN_PORT("SW_IN"), SWITCH_OUT_PORT("SW_OUT"), END_SYSTEM_CORE("ES_CORE"), END_SYSTEM_IN_PORT(
			"ES_IN"), END_SYSTEM_OUT_PORT("ES_OUT"), SWITCH_OUT_BLS_PORT("BLS_OUT");

	private String symbol;

	/**
	 * This method returns a symbol representing this node type
	 * 
	 * @return
	 */
	public String getSymbol()
	{
		return symbol;
	}

	private NodeType(String symbol)
	{
		this.symbol = symbol;
	}

	/**
	 * SWITCH_OUT_BLS_PORT is not counted as an output type here.
	 */
	public boolean isOutputType()
	{
		return this == END_SYSTEM_OUT_PORT || this == SWITCH_OUT_PORT;
	}
}
