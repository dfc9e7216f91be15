/*
 * Records one contending flow with the stretch of its path where it blocks, the stretch before it,
 * and an origin node; the constructor reduces both path lists to output-type nodes in their
 * original order, and the getters hand back those stored lists.
 */
package fr.belsarel.WoPANets.analysis.nc.indirect;

import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;

import java.util.ArrayList;
import java.util.List;

public class Blocking
{
	private NCFlow      indirectContending   = null;
	private List<NCNode>  indirectSubPath      = null;
	private List<NCNode>  indirectPreSubPath   = null;
	private NCNode      originNode           = null;

	public NCFlow getIndirectContending()
	{
		return indirectContending;
	}

	public List<NCNode> getIndirectSubPath()
	{
		return indirectSubPath;
	}

	public NCNode getOriginNode()
	{
		return originNode;
	}

	public Blocking( NCFlow indirectContending, List<NCNode> indirectSubPath, List<NCNode> indirectPreSubPath, NCNode originNode)
	{
		this.indirectContending = indirectContending;
		this.indirectSubPath = getOnlyOut(indirectSubPath);
		this.indirectPreSubPath = getOnlyOut(indirectPreSubPath);
		this.originNode = originNode;
	}

	/**
	 * Builds a new list, so the caller's list is not altered; the argument must be non-null, since
	 * iterating a null list throws.
	 */
	private List<NCNode> getOnlyOut(List<NCNode> in){
		ArrayList<NCNode> res = new ArrayList<>();
		for (NCNode nc : in){
			if (nc.getNodeType().isOutputType()) res.add(nc);
		}
		return res;
	}
	
	public List<NCNode> getIndirectPreSubPath()
	{
		return indirectPreSubPath;
	}
	
}
