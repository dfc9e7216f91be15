package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.EStdP;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.Key;
import fr.belsarel.wpnrcp.model.PrioUtil;
import fr.belsarel.wpnrcp.model.TypeValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NCUtil {

	/**
	 * This method returns the priority flow. Lesser the value, higher the
	 * priority (e.g. Prio 0 is more prioritary than Prio 2)
	 * 
	 * @param flow
	 * @return
	 */
	public static int getPriorityValue(NCFlow flow, PrioUtil prioUtil) {
		// prioUtil maps the stored priority string to an int; a lower result means a higher
		// priority.
		String strPrio = flow.getTechElement().getValue(Key.FLOW_PRIORITY.toString());
		return prioUtil.str2Int(strPrio);
	}

	public static String getPriorityString(NCFlow flow) {
		return flow.getTechElement().getValue(Key.FLOW_PRIORITY.toString());
	}

	/**
	 * This method returns true if the flow is BLS based
	 * 
	 * @param flow
	 * @return
	 */
	public static boolean isBLS(TechFlow flow) {
		String strPrio = flow.getValue(Key.FLOW_PRIORITY.toString());
		// Exact, case-sensitive match on the priority string.
		return (strPrio.equals("CDT"));
	}

	public static boolean isBLS(NCFlow flow) {
		return isBLS(flow.getTechElement());
	}

	/*
	 * NODE
	 */
	/**
	 * This method returns the maximum theoritical transmission capacity on an
	 * node, in bit/sec
	 * 
	 * @param nc
	 * @return
	 */
	public static double getTransmissionCapacity(NCNode nc) {
		return getTransmissionCapacity(nc.getTechElement());
	}

	/**
	 * Returns node transmission capacity, in bit/sec
	 * 
	 * @param node
	 * @return
	 */
	public static double getTransmissionCapacity(TechNode node) {
		return VRConvert.atof(TypeValue.capacityCompact2Value(node.getValue(EStdP.TRANS_CAPACITY.toString())));
	}

	public static boolean isSubVlMultiplexingEnabled(TechNode node) {
		// TODO
		node.getValue(Key.NODE_SUB_VL_MULT);
		return false;
	}

	/**
	 * This method returns the Maximum size payload for a flow
	 * 
	 * @param flow
	 * @return
	 */
	public static int getMaxPayloadSize(NCFlow flow) {
		// The cast drops any fraction, e.g. 1518.9 becomes 1518.
		return (int) flow.getTechElement().getMaximumFrameSize();
	}

	public static int getMaxPayloadSize(TechFlow tFlow) {
		return (int) tFlow.getMaximumFrameSize();
	}

	/**
	 * This method returns the Minimum size payload for a flow
	 * 
	 * @param flow
	 * @return
	 */
	public static int getMinPayloadSize(NCFlow flow) {
		return (int) flow.getTechElement().getMinimumFrameSize();
	}

	public static String getServicePolicy(NCNode nc) {
		return nc.getTechElement().getValue("NODE_SERVICE_POLICY");
	}

	public static boolean isStoreAndForward(NCNode nc) {
		// End systems always return false. For switches, this check and the next two are exact
		// matches on the same key, so a switch matches at most one and possibly none.
		if (nc.getTechElement().isEndSystem())
			return false;
		String technique = nc.getTechElement().getValue("NODE_SW_TECH");
		return technique.equals("STORE_AND_FORWARD");
	}

	public static boolean isCutThrough(NCNode nc) {
		if (nc.getTechElement().isEndSystem())
			return false;
		String technique = nc.getTechElement().getValue("NODE_SW_TECH");
		return technique.equals("CUT_THROUGH");
	}

	public static boolean isWormHole(NCNode nc) {
		if (nc.getTechElement().isEndSystem())
			return false;
		String technique = nc.getTechElement().getValue("NODE_SW_TECH");
		return technique.equals("WORM_HOLE");
	}

	/*
	 * FLOW
	 */
	/**
	 * This method returns the Period of the flow, in seconds
	 * 
	 * @param flow
	 * @return
	 */
	public static double getPeriod(NCFlow flow) {
		// Every flow time value here is scaled to EUnit.SECOND, so engines can combine them
		// without further conversion.
		return EUnit.scaleValue(flow.getTechElement(), "FLOW_PERIOD", EUnit.SECOND);
	}

	public static double getPeriod(TechFlow flow) {
		return EUnit.scaleValue(flow, "FLOW_PERIOD", EUnit.SECOND);
	}

	/**
	 * Returns the source jitter of the flow, in seconds
	 * 
	 * @param flow
	 * @return
	 */
	public static double getSourceJitter(NCFlow flow) {
		return EUnit.scaleValue(flow.getTechElement(), "FLOW_SOURCE_JITTER", EUnit.SECOND);
	}

	public static double getSourceJitter(TechFlow flow) {
		return EUnit.scaleValue(flow, "FLOW_SOURCE_JITTER", EUnit.SECOND);
	}

	/**
	 * This method returns the Deadline of the flow, in seconds
	 * 
	 * @param flow
	 * @return
	 */
	public static double getDeadline(NCFlow flow) {
		return getDeadline(flow.getTechElement());
	}

	public static double getDeadline(TechFlow flow) {
		return EUnit.scaleValue(flow, "FLOW_DEADLINE", EUnit.SECOND);
	}

	/**
	 * Returns the VL ID for this flow
	 * 
	 * @param flow
	 * @return
	 */
	public static int getVLID(NCFlow flow) {
		return VRConvert.atoi(flow.getTechElement().getValue(EStdP.FLOW_VLID));
	}

	/**
	 * Returns the COMPUTE ID for this flow
	 * 
	 * @param flow
	 * @return
	 */
	public static int getCOMPUTE_ID(NCFlow flow) {
		return VRConvert.atoi(flow.getTechElement().getValue(EStdP.FLOW_COMPUTE_ID));
	}

	/**
	 * This method returns the Technological latency of an ES or an SW
	 * 
	 * @param node
	 * @return
	 */
	public static double getTechnologicalLatency(NCNode node) {
		return EUnit.scaleValue(node.getTechElement(), "NODE_TECH_LATENCY", EUnit.SECOND);
	}

	/**
	 * This method returns the Technological jitter tolerance of the flow, in
	 * seconds
	 * 
	 * @param flow
	 * @return
	 */
	public static double getJitterTolerance(NCFlow flow) {
		return EUnit.scaleValue(flow.getTechElement(), "FLOW_JITTER_TOLERANCE", EUnit.SECOND);
	}

	/**
	 * This method returns the BAND WIDTH of an node, in bit/s - Should be // to
	 * the node bandwith
	 * 
	 * @param nc
	 * @return
	 */
	public static double getBW(NCNode nc) {
		// Parsed as stored, with no unit conversion, unlike getL_R and getL_M.
		return VRConvert.atof(nc.getTechElement().getValue("BLS_BAND_WITH"));
	}

	/**
	 * This method returns the BLS RATE LATENCY of an node, scaled by 8
	 * 
	 * @param nc
	 * @return
	 */
	public static double getL_R(NCNode nc) {
		// Multiplied by 8; a stored 64 gives 512.
		return VRConvert.atof(nc.getTechElement().getValue("BLS_L_R")) * 8;
	}

	/**
	 * This method returns the BLS IN PUT BURST / MULCROFT of an node, in bits
	 * 
	 * @param nc
	 * @return
	 */
	public static double getL_M(NCNode nc) {
		return VRConvert.atof(nc.getTechElement().getValue("BLS_L_M")) * 8;
	}

	/**
	 * This method returns the worst capacity in the network
	 * 
	 * @param graph
	 * @return
	 */
	public static double getWorstCapacity(NCNetwork graph) {
		return graph.getPrj().getNetwork().getWorstCapacity();
	}

	/**
	 * This method returns the Number of ports on a switch
	 * 
	 * @param sw
	 * @return
	 */
	public static int getPortNumber(TechNode sw) {
		// Parsed with VRConvert.atoi straight from NODE_PORT_NUMBER.
		return VRConvert.atoi(sw.getValue(Key.NODE_PORT_NUMBER));
	}

	/**
	 * This method returns all the flow that have to pass through the node nodeRef
	 * 
	 * @param network
	 * @param nodeRef
	 * @return
	 */
	public static List<NCFlow> getFlowsPassingThroughNode(NCNetwork network, NCNode nodeRef) {
		// The break adds each flow only once, even when several of its destination paths contain
		// the node. Result order follows network flow order.
		List<NCFlow> flows = new ArrayList<NCFlow>();
		for (NCFlow flow : network.getFlows()) {

			for (List<NCNode> path : flow.getPathes().values())
				if (path.contains(nodeRef)) {
					flows.add(flow);
					break;
				}

		}
		return flows;
	}

	/**
	 * This methods returns the SET predecessor of a node on the graph. this is * a
	 * set, that is each node appears only once on this list.<br>
	 * 
	 * @param network
	 * @param node
	 * @return
	 */
	public static Set<NCNode> getSetOfPredecessors(NCNetwork network, NCNode node) {
		return getSetOfNodes(network, node, true);
	}

	/**
	 * This methods returns the SET of succecessors of a node on the graph. this is
	 * * a Set that is each node occurs ona ly once on this list.
	 * 
	 * @param network
	 * @param node
	 * @return
	 */
	public static Set<NCNode> getSetOfSuccessors(NCNetwork network, NCNode node) {
		return getSetOfNodes(network, node, false);
	}

	/**
	 * Only the element directly before or after the node in each path is taken, using its first
	 * occurrence. For the path [A,B,C]: B gives pred {A} and succ {C}, A gives no pred and C gives
	 * no succ.
	 */
	private static Set<NCNode> getSetOfNodes(NCNetwork network, NCNode node, boolean pred) {
		Set<NCNode> res = new HashSet<NCNode>();
		for (NCFlow flow : network.getFlows()) {
			for (List<NCNode> nodes : flow.getPathes().values()) {
				int pos = nodes.indexOf(node);
				if (pos < 0)
					continue;
				if (pred)
					res.addAll(nodes.subList(Math.max(0, pos - 1), pos));
				else
					res.addAll(nodes.subList(pos + 1, Math.min(pos + 2, nodes.size())));
			}
		}
		return res;
	}

}
