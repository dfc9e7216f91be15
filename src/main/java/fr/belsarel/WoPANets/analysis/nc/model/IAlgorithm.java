/*
 * Contract implemented by AbstractCalculationEngine: computeAll fills delays per node and flow for
 * getNFdelay, and computeDelay evaluates one path, returning NaN there when it cannot.
 */
package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.model.EUnit;

import java.util.List;

public interface IAlgorithm {

	boolean preCalcul();

	double computeDelay(NCFlow flow, List<NCNode> nodesSubPath, boolean byClass) throws NCException;

	void computeAll() throws NCException;

	void assignResults(Results results, EUnit unitDelays, EUnit unitBacklogs);

	Double getNFdelay(NCNode nc, NCFlow flow);

	String getAC(NCNode nc, NCFlow flow);

	String getSC(NCNode nc, NCFlow flow);
}
