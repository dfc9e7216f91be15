/*
 * Models one analysis point of a technology node, set by port number and NodeType. The constructor
 * draws an id from the shared Identifier counter and reads the transmission capacity once, so
 * later changes to that property go unseen. getName gives the key NCNetwork uses.
 */
package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.wpn.techno.services.WPNTechnoRequestFactory;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.EStdP;
import fr.belsarel.wpnrcp.model.TypeValue;

/**
 * 
 * NCNode represent simple polytopic element
 * 
 */
public class NCNode
{
	private int id;
	private int portNum;
	private TechNode techElement;

	private NodeType type;

	private double transmissionCapacity;

	public NCNode(int portNum, TechNode techElement, NodeType type)
	{
		this.portNum = portNum;
		this.id = Identifier.getInstance().getNextId();
		this.techElement = techElement;
		this.type = type;
		transmissionCapacity = VRConvert.atof(TypeValue
				.capacityCompact2Value(techElement.getValue(EStdP.TRANS_CAPACITY.toString())));
	}

	public NodeType getNodeType()
	{
		return this.type;
	}

	public void setNodeType(NodeType type)
	{
		this.type = type;
	}

	public TechNode getTechElement()
	{
		return this.techElement;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public int getPortNum()
	{
		return portNum;
	}

	private String kName = null;

	/**
	 * Returns the technology specific name of the node if one is provided,
	 * otherwise the default naming notation for nodes.
	 * 
	 * @return
	 */
	public String getName()
	{
		// The name is built once and cached, so a setNodeType after the first call leaves it
		// unchanged.
		if (kName == null)
		{
			String techno = techElement.getProject().getTechnology();
			String customName = WPNTechnoRequestFactory.getInstance().getNCNodeName(techno, techElement,
					type.getSymbol(), portNum);
			if (customName != null)
			{
				kName = customName;
			} else
			{
				// The fallback pattern is name#symbol#port, with the port zero-padded to two
				// digits: node SW1 as SWITCH_OUT_PORT on port 3 gives SW1#SW_OUT#03.
				kName = String.format("%s#%s#%02d", techElement.getName(), type.getSymbol(), portNum);
			}
		}
		return kName;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public double getTransmissionCapacity()
	{
		return transmissionCapacity;
	}

}
