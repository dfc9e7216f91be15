package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.model.EUnit;

import java.util.List;
import java.util.Map;

/**
 * Un NCFlow est un chemin entre une source, les noeuds, et des destinations.
 * C'est un arbre.
 * 
 * 
 */
public class NCFlow {
	private int id;
	private TechFlow techElement;
	private NCNode source;
	/**
	 * Maps each destination node to its node list. The constructor keeps the given map itself, and
	 * NCNetwork.addFlow puts entries into it, so the caller's map changes too.
	 */
	private Map<NCNode, List<NCNode>> pathes;

	private String kName;

	public NCFlow(TechFlow techElement, NCNode source, Map<NCNode, List<NCNode>> pathes) {
		this.techElement = techElement;
		this.id = Identifier.getInstance().getNextId();
		this.source = source;
		this.pathes = pathes;

		// TODO, calc the pathes here, calc the number of output ports

	}

	public NCNode getSource() {
		return source;
	}

	public TechFlow getTechElement() {
		return techElement;
	}

	public int getId() {
		return id;
	}

	public double getMaxPacketLength(EUnit unitBacklogs) {
		double mpl = getTechElement().getMaximumFrameSize();
		// The stored maximum frame size is converted with EUnit.unScaleValue for the requested
		// backlog unit.
		return EUnit.unScaleValue(mpl, unitBacklogs);
	}

	public Map<NCNode, List<NCNode>> getPathes() {
		return this.pathes;
	}

	public String toString() {
		return getName();
	}

	public String getName() {
		// Cached on first call, so renaming the tech element later is not reflected; NCNetwork
		// keys flows by this name.
		if (kName == null) {
			kName = String.format("%s", techElement.getName());
		}
		return kName;
	}

}
