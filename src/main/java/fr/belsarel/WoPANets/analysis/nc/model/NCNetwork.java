package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * the NCNetwork provide an extension to the basic WPNett. It contains extra
 * information to be use during pre-calculation engine : - Nodes of the network
 * - Flows and flow pathes
 * 
 * 
 */
public class NCNetwork
{

	private Project prj;
	/**
	 * The maps give lookup by name, while the lists keep insertion order for iteration. With
	 * duplicate names the map keeps the last element and the list keeps all of them.
	 */
	private TreeMap<String, NCNode> nodesMap;
	private TreeMap<String, NCEdge> edgesMap;
	private TreeMap<String, NCFlow> flowsMap;

	private ArrayList<NCNode> nodes;
	private ArrayList<NCEdge> edges;
	private ArrayList<NCFlow> flows;

	public NCNetwork(Project prj)
	{
		super();
		this.prj = prj;
		nodesMap = new TreeMap<String, NCNode>();
		edgesMap = new TreeMap<String, NCEdge>();
		flowsMap = new TreeMap<String, NCFlow>();

		nodes = new ArrayList<NCNode>();
		edges = new ArrayList<NCEdge>();
		flows = new ArrayList<NCFlow>();
	}

	public Project getPrj()
	{
		return prj;
	}

	public Collection<NCNode> getNodes()
	{
		return nodes;
	}

	public Collection<NCEdge> getEdges()
	{
		return edges;
	}

	public Collection<NCFlow> getFlows()
	{
		return flows;
	}

	/**
	 * A flow's targets are exactly the keys of its path map.
	 */
	public Collection<? extends NCNode> getFlowTargets(NCFlow flow)
	{
		return flow.getPathes().keySet();
	}

	public void addNode(NCNode node)
	{
		nodesMap.put(node.getName(), node);
		nodes.add(node);
	}

	/**
	 * Ajout d'edge that colinear (that is that it shares the same from - to, in
	 * either direction). If the edge already exists, the already existing edge
	 * is returned. Otherwise, the new edge is added and returned.
	 * 
	 * @param res
	 * @param from
	 * @param to
	 * @return
	 */
	public NCEdge addEdge(NCEdge res, NCNode from, NCNode to)
	{
		// Look for an already existing edge between these two nodes
		for (NCEdge existing : getEdges())
		{
			// Linear scan over all edges. An edge in either direction counts as existing; then res
			// is dropped without endpoints, so callers must use the returned edge.
			if (existing.getFrom().equals(from) && existing.getTo().equals(to))
				return existing;
			if (existing.getFrom().equals(to) && existing.getTo().equals(from))
				return existing;
		}

		// Endpoints are set before getName is called below, because the name is built from them.
		res.setFrom(from);
		res.setTo(to);

		edgesMap.put(res.getName(), res);
		edges.add(res);

		return res;
	}

	public void addFlow(NCFlow flow, Map<NCNode, List<NCNode>> pathes)
	{
		// The name is taken now and used as the key; a later flow with the same name replaces this
		// map entry.
		flowsMap.put(flow.getName(), flow);
		flows.add(flow);

		// Copies each target's path into the flow's own map, replacing any path already stored for
		// that target.
		for (NCNode target : pathes.keySet())
			flow.getPathes().put(target, pathes.get(target));
	}

	public NCNode getNode(String key)
	{
		return nodesMap.get(key);
	}

	public NCEdge getEdge(String key)
	{
		return edgesMap.get(key);
	}

	public NCFlow getFlow(String key)
	{
		return flowsMap.get(key);
	}

}
