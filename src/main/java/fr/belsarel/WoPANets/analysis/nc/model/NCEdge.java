/*
 * Holds one connection between two NCNode objects, tied to a TechEdge. The id comes from the
 * shared Identifier counter, and the endpoints stay null until NCNetwork.addEdge sets them before
 * keying the edge by name.
 */
package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.wpnrcp.element.TechEdge;

/**
 * Un NCEdge est une connexion entre deux NCNode lie a un element technologique (Fth) donne
 * 
 * 
 */
public class NCEdge {
	private int id;
	private TechEdge techElement;
	private NCNode from = null;
	private NCNode to = null;

	public NCEdge(TechEdge techElement) {
		this.id = Identifier.getInstance().getNextId();
		this.techElement = techElement;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TechEdge getTechElement() {
		return this.techElement;
	}

	public int getId() {
		return this.id;
	}

	public String toString() {
		return getName();
	}

	public String getName() {
		// Both endpoints must be set first, since a null from or to makes this throw, and toString
		// fails the same way.
		return String.format("Edge %d (%s->%s)", id, from.getName(), to.getName());
	}

	public NCNode getFrom() {
		return this.from;
	}

	public void setFrom(NCNode from) {
		this.from = from;
	}

	public NCNode getTo() {
		return this.to;
	}

	public void setTo(NCNode to) {
		this.to = to;
	}

}
