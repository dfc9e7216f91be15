/*
 * Builds a network-calculus graph from a project's network, splitting each node into a core and
 * per-link in/out port nodes and mapping each flow's route onto those nodes. quickTranslate
 * creates the shared lookup maps and then runs nodes, links and flows in that order, because each
 * step reads the maps the previous one filled. Links record, per edge, the port-level edge
 * sequences for both directions plus by-pass variants. Flows replay their edge routes through
 * these sequences to get per-target node paths, which are added to the graph.
 */
package fr.belsarel.WoPANets.analysis.nc.translator;

import fr.belsarel.WoPANets.analysis.nc.model.NCEdge;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.WoPANets.analysis.nc.natif.BLS;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnbasic.util.VRMisc;
import fr.belsarel.wpnrcp.element.TechEdge;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the translation state; one instance translates one Project, and the graph and maps keep
 * what earlier steps produced.
 */
public class NCTranslator {
	public static final boolean USE_RAMP_FOR_INPUT = true;

	private Project prj;

	private NCNetwork graph;

	/**
	 * Core NCNode for each TechNode, filled by translateNodeCores and read by both later steps.
	 */
	private Map<TechNode, NCNode> nodeCorrespondanceMap;
	/**
	 * In port used as a flow target for each TechNode; a node with several links keeps the in port
	 * of the last edge visited.
	 */
	private Map<TechNode, NCNode> targetCorrespondanceMap;
	/**
	 * Per edge, the port-level edge sequence from source core towards target; the reverse map
	 * holds the target-to-source sequence.
	 */
	private Map<TechEdge, ArrayList<NCEdge>> edgeDirectCorrespondanceMap;
	private Map<TechEdge, ArrayList<NCEdge>> edgeReverseCorrespondanceMap;
	/**
	 * Same sequences but starting through a by-pass port, present only for edges whose source
	 * (direct) or target (reverse) has a BLS policy.
	 */
	private Map<TechEdge, ArrayList<NCEdge>> edgeBLSDirectCorrespondanceMap;
	private Map<TechEdge, ArrayList<NCEdge>> edgeBLSReverseCorrespondanceMap;

	/**
	 * Every in port created by translateLinks, one per link endpoint.
	 */
	private List<NCNode> inputPorts = new ArrayList<>();
	/**
	 * Largest maximum frame size among flows actually added to the graph; stays 0 if none are.
	 */
	private double maxPacketSize = 0;

	public NCTranslator() {
	}

	/**
	 * The only constructor that sets the project and graph that quickTranslate reads.
	 */
	public NCTranslator(Project prj) {
		this.prj = prj;
		graph = new NCNetwork(prj);
	}

	public NCNetwork getResultGraph() {
		return graph;
	}

	/**
	 * We create nodes of our result graph
	 */
	protected void translateNodeCores() {
		// Each node gets exactly one core with port number -1; ports come later from the links.
		Collection<TechNode> sourceVertices = this.prj.getNetwork().getNodes();
		for (TechNode sV: sourceVertices) {
			NodeType type;
			if (sV.isSwitch())
				type = NodeType.SWITCH_CORE;
			else
				type = NodeType.END_SYSTEM_CORE;

			NCNode tV = new NCNode(-1, sV, type);
			this.nodeCorrespondanceMap.put(sV, tV);
			this.graph.addNode(tV);
		}
	}

	protected void translateLinks() {
		Collection<TechEdge> sourceEdges = this.prj.getNetwork().getEdges();
		for (TechEdge sE: sourceEdges) {
		    // Port numbers are parsed from the link's port strings and reused for the in, out and
		    // by-pass nodes on that side.
		    int sourcePortNum = VRConvert.atoi(sE.getSourcePort());
		    String sourceNodeId = sE.getSource().getId();
		    int targetPortNum = VRConvert.atoi(sE.getTargetPort());
		    String targetNodeId = sE.getTarget().getId();

		    TechNode[] endpoints = new TechNode[] {sE.getSource(), sE.getTarget()};
		    NCNode sourceInPort = null;
		    NCNode sourceOutPort = null;
		    NCNode targetInPort = null;
		    NCNode targetOutPort = null;

		    // Slots 0..2 hold the direct sequence (source core to out, out to target in, target in
		    // to core) and 3..5 the reverse one; slots 2 and 5 stay null when that side is an end
		    // system.
		    NCEdge correspondanceTab[] = new NCEdge[6];
		    NCEdge s2tLink = new NCEdge(sE);
		    NCEdge t2sLink = new NCEdge(sE);

		    for ( TechNode v : endpoints) {
		    	NCNode endV = this.nodeCorrespondanceMap.get(v);
		    	NodeType inType, outType;
		    	if (endV.getNodeType() == NodeType.END_SYSTEM_CORE) {
		    		inType = NodeType.END_SYSTEM_IN_PORT; // New Port
		    		outType = NodeType.END_SYSTEM_OUT_PORT; // NewPort
		    	} else {
		    		inType = NodeType.SWITCH_IN_PORT;
		    		outType = NodeType.SWITCH_OUT_PORT;
		    	}
		    	// Ids are compared with ==, so an endpoint matches only when getId returns the
		    	// identical String object.
		    	if (v.getId()== sourceNodeId) {
		    		sourceInPort = new NCNode(sourcePortNum, v, inType);
		    		sourceOutPort = new NCNode(sourcePortNum, v, outType);
		    		inputPorts.add(sourceInPort);

		    		this.graph.addNode(sourceInPort);
		    		this.graph.addNode(sourceOutPort);

		    		NCEdge sourceInLink = new NCEdge(sE);
		    		NCEdge sourceOutLink = new NCEdge(sE);

		    		if (endV.getNodeType() == NodeType.END_SYSTEM_CORE) {
		    			// An end system input port is a flow target only; it gets no edge to the core
		    			this.targetCorrespondanceMap.put(v, sourceInPort);
		    		}
		    		else {
		    			// A switch in port feeds its core, so a path through the switch continues
		    			// on to its out ports.
		    			this.targetCorrespondanceMap.put(v, sourceInPort);
		    			this.graph.addEdge(sourceInLink, sourceInPort, endV);
		    			correspondanceTab[5] = sourceInLink;
		    		}
		    		this.graph.addEdge(sourceOutLink, endV, sourceOutPort);
		    		correspondanceTab[0] = sourceOutLink;
		    	}
		    	else if (v.getId() == targetNodeId) {
		    		targetInPort = new NCNode(targetPortNum, v, inType);
		    		targetOutPort = new NCNode(targetPortNum, v, outType);
		    		inputPorts.add(targetInPort);

            		this.graph.addNode(targetInPort);
            		this.graph.addNode(targetOutPort);

            		NCEdge targetInLink = new NCEdge(sE);
            		NCEdge targetOutLink = new NCEdge(sE);
            		if (endV.getNodeType() == NodeType.END_SYSTEM_CORE){
            			this.targetCorrespondanceMap.put(v, targetInPort);
            		}
            		else {
            			this.targetCorrespondanceMap.put(v, targetInPort);
            			this.graph.addEdge(targetInLink,targetInPort, endV);
            			correspondanceTab[2] = targetInLink;
            		}
            		this.graph.addEdge(targetOutLink, endV, targetOutPort);
            		correspondanceTab[3] = targetOutLink;
		    	} // if v == SourceNode
		    } // v IN endpoints

		    // These two cross-link edges join the opposite out and in ports, one per direction.
		    this.graph.addEdge(s2tLink, sourceOutPort, targetInPort);
		    this.graph.addEdge(t2sLink, targetOutPort, sourceInPort);

		    correspondanceTab[1] = s2tLink;
		    correspondanceTab[4] = t2sLink;

		    // construction des chemins entre les nodes NC
		    ArrayList<NCEdge> ncPathDirect = new ArrayList<>();
			// Example: switch S port 2 to end system E port 1 gives direct [S core→S out2, S
			// out2→E in1], with two edges ending at E's in port, and reverse [E core→E out1, E
			// out1→S in2, S in2→S core].
			ncPathDirect.add(correspondanceTab[0]);
			ncPathDirect.add(correspondanceTab[1]);
			if (correspondanceTab[2] != null)
				ncPathDirect.add(correspondanceTab[2]);
			this.edgeDirectCorrespondanceMap.put(sE, ncPathDirect);

			ArrayList<NCEdge> ncPathReverse = new ArrayList<>();
			ncPathReverse.add(correspondanceTab[3]);
			ncPathReverse.add(correspondanceTab[4]);
			if (correspondanceTab[5] != null)
				ncPathReverse.add(correspondanceTab[5]);
			this.edgeReverseCorrespondanceMap.put(sE, ncPathReverse);

			// The by-pass port replaces the first hop of the direct sequence, core to out port,
			// with core to by-pass port to out port.
			if (BLS.isBLSPolicy(sE.getSource())) {
				NCNode blsPort  = new NCNode(sourcePortNum, sE.getSource(), NodeType.SWITCH_OUT_BLS_PORT);
				this.graph.addNode(blsPort);
				NCEdge l1 = new NCEdge(sE);
				NCEdge l2 = new NCEdge(sE);
				NCEdge l0 = ncPathDirect.get(0);

				{
					this.graph.addEdge(l1, l0.getFrom(), blsPort);
					this.graph.addEdge(l2, blsPort, l0.getTo());

					ArrayList<NCEdge> ncPathViaBLS = new ArrayList<>();
					ncPathViaBLS.add(l1);
					ncPathViaBLS.add(l2);
					// The rest of the direct sequence, from the cross-link onwards, is kept
					// unchanged after the two by-pass edges.
					ncPathViaBLS.addAll(ncPathDirect.subList(1, ncPathDirect.size()));
					this.edgeBLSDirectCorrespondanceMap.put(sE, ncPathViaBLS);
				}
			}
			if (BLS.isBLSPolicy(sE.getTarget())) {
				NCNode blsPort  = new NCNode(targetPortNum, sE.getTarget(), NodeType.SWITCH_OUT_BLS_PORT);
				this.graph.addNode(blsPort);
				NCEdge l1 = new NCEdge(sE);
				NCEdge l2 = new NCEdge(sE);
				NCEdge l0 = ncPathReverse.get(0);
				{
					this.graph.addEdge(l1, l0.getFrom(), blsPort);
					this.graph.addEdge(l2, blsPort, l0.getTo());

					ArrayList<NCEdge> ncPathViaBLS = new ArrayList<>();
					ncPathViaBLS.add(l1);
					ncPathViaBLS.add(l2);
					ncPathViaBLS.addAll(ncPathReverse.subList(1, ncPathReverse.size()));
					this.edgeBLSReverseCorrespondanceMap.put(sE, ncPathViaBLS);
				}
			}
		} // sE IN sourceEdges
	}

	protected void translateFlows(boolean backup) {
		Collection<TechFlow> sourceFlows = this.prj.getNetwork().getEnabledFlows();
		flows:
		for (TechFlow sF: sourceFlows) {
			// Both maps are keyed by node name, so two targets with the same name keep only the
			// last one's paths.
			Map<NCNode, List<NCNode>> nodePaths = new TreeMap<>(VRMisc.compareNames);
			List<NCNode> targets = new ArrayList<>();
			Map<NCNode, List<NCNode>> resultCrossedVertices = new TreeMap<>(VRMisc.compareNames);
			TechNode sourceTech = sF.getSource();

			if (sourceTech == null) {
				System.err.printf("Problem when translating flow:%s (source is null)\n", sF.getName());
				continue;
			}

			// BLS (by-pass scheduling) flows use the by-pass paths where they exist.
			boolean bls = NCUtil.isBLS(sF);

			// Keep track of last in port where we arrived during path processing.
			int prevInPort = -1;
			// prevInPort and lastSE are declared per flow, so their values carry from one target's
			// walk into the next.
			TechEdge lastSE = null;

			for (TechNode targetTech :sF.getTargets()) {
				// The target is the in port recorded for that node, not its core; the walk below
				// stops when it reaches that node.
				NCNode target = this.targetCorrespondanceMap.get(targetTech);
				targets.add(target);
				TechNode prevTech = sourceTech;
				List<NCEdge> resulPath = new ArrayList<>();
				List<NCNode> nodePath = new ArrayList<>();

				NCNode prev = this.nodeCorrespondanceMap.get(prevTech);

				if (prev == null) {
					System.err.printf("Problem when translating flow:%s (%s)\n", sF.getName(), sourceTech.getName());
					continue flows;
				}
				List<NCNode> crossedVertices = new ArrayList<>();
				nodePath.add(prev);

				// The flow supplies its route to this target as TechEdges, taken from the backup
				// or the main path.
				ArrayList<TechEdge> sEs = sF.getEdgePathToTarget(targetTech,
						backup ? ERedundancyMode.BACKUP : ERedundancyMode.MAIN,
						this.prj);

				for (TechEdge sE: sEs) {
					lastSE = sE;
					// An edge is walked in its direct direction when it leaves the node reached so
					// far, otherwise in reverse; an edge touching neither aborts the whole flow.
					boolean direct = sE.getSource().equals(prevTech);
					if (direct || sE.getTarget().equals(prevTech)) {
						ArrayList<NCEdge> path = direct ? this.edgeDirectCorrespondanceMap.get(sE)
								: this.edgeReverseCorrespondanceMap.get(sE);

						if (bls) {
							if (direct) {
								ArrayList<NCEdge> pathBLS = edgeBLSDirectCorrespondanceMap.get(sE);
								if (pathBLS != null)
									path = pathBLS;
							} else {
								ArrayList<NCEdge> pathBLS = edgeBLSReverseCorrespondanceMap.get(sE);
								if (pathBLS != null)
									path = pathBLS;
							}
						}
						// Each edge adds the node it leaves to crossedVertices and the node it
						// enters to nodePath; once the target node is reached, no further edges
						// are added.
						for (NCEdge e: path) {
							if (prev == target)
								break;
							resulPath.add(e);
							crossedVertices.add(prev);
							prev = e.getTo();
							nodePath.add(prev);
							if (prev.getNodeType() == NodeType.SWITCH_IN_PORT) {
								prevInPort = prev.getPortNum();
							}
						}
						// The walk moves to the far end of the link so the next route edge can be
						// matched against it.
						if (direct)
							prevTech = sE.getTarget();
						else
							prevTech = sE.getSource();
					}
					else {
						System.err.printf("Problem when translating flow:%s (%s)\n", sF.getName(), sourceTech.getName());
						continue flows;
					}

				} // sE IN sEs

				// At the end of path, we may need to add non-SPNP node for VCM
				if (prevTech.getClass().getSimpleName().equals("SPW_VCM") && prevInPort >= 0) {
					// Port VCM for non-SPNP input, numbered 4 above the last input port
					NCNode outVCMPort = null;
					// Example: if the last switch in port crossed was 3, the VCM port is 7; an
					// existing node of this switch with port 7 is reused.
					int port = prevInPort + 4;
					for (NCNode nc : graph.getNodes()) {
						// We search for already existing VCM port (as one may be used by several messages)
						if (nc.getTechElement().equals(prevTech) && nc.getPortNum() == port) {
							outVCMPort = nc;
						}
					}
					if (outVCMPort == null) {
						outVCMPort = new NCNode(port, prevTech, NodeType.SWITCH_OUT_PORT);
						NCEdge lx = new NCEdge(lastSE);
						this.graph.addEdge(lx, prev, outVCMPort);
						this.graph.addNode(outVCMPort);
					}
					nodePath.add(outVCMPort);
				}
				// The target is appended to crossedVertices after its path, so each list ends with
				// the flow's destination in port.
				nodePaths.put(target, nodePath);
				crossedVertices.add(target);
				resultCrossedVertices.put(target, crossedVertices);
			} // targetTech IN sF
			NCNode source = this.nodeCorrespondanceMap.get(sourceTech);
			NCFlow flow = new NCFlow(sF, source, resultCrossedVertices);
			// The flow is added only when its source has a core node, and only then does its frame
			// size count toward maxPacketSize.
			if (source != null) {
				this.graph.addFlow(flow, nodePaths);
				this.maxPacketSize = Math.max(maxPacketSize, sF.getMaximumFrameSize());
			}
		} // sF IN sourceFlows
	}

	/**
	 * Translates the project network into a network calculus one.
	 */
	public void quickTranslate(boolean backup) {
		// All maps compare keys by name, so elements are identified by name rather than by object
		// identity.
		this.nodeCorrespondanceMap = new TreeMap<>(VRMisc.compareNames);
		this.targetCorrespondanceMap = new TreeMap<>(VRMisc.compareNames);
		this.edgeDirectCorrespondanceMap = new TreeMap<>(VRMisc.compareNames);
		this.edgeReverseCorrespondanceMap = new TreeMap<>(VRMisc.compareNames);
		this.edgeBLSDirectCorrespondanceMap = new TreeMap<>(VRMisc.compareNames);
		this.edgeBLSReverseCorrespondanceMap = new TreeMap<>(VRMisc.compareNames);

		// Order matters: links look up cores and flows look up link sequences.
		translateNodeCores();
		translateLinks();
		translateFlows(backup);
	}
}
