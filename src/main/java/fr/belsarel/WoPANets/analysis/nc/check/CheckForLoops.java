package fr.belsarel.WoPANets.analysis.nc.check;

import fr.belsarel.WoPANets.analysis.nc.maths.Function;
import fr.belsarel.WoPANets.analysis.nc.maths.ShapedTokenBucket;
import fr.belsarel.WoPANets.analysis.nc.model.IAlgorithm;
import fr.belsarel.WoPANets.analysis.nc.model.NCException;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.PrioUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks that every flow can be propagated to all of its targets. A flow crosses an output port
 * only once every flow entering that port has a shape there, so circular waiting between ports
 * leaves targets pending and raises CYCLE_FOUND.
 */
public class CheckForLoops implements IAlgorithm {

	/**
	 * Upper bound on full passes over all flows; targets still pending afterwards are reported as
	 * a cycle.
	 */
	private static final long NB_LOOPS = 250;
	
	private NCNetwork graph;
	private IProgressMonitor monitor;

	public CheckForLoops(NCNetwork graph, IProgressMonitor monitor) {
		this.graph = graph;
		this.monitor = monitor;
	}

	/**
	 * Get the key
	 * @param node
	 * @param flow
	 * @return the key
	 */
	private static String createKey(NCNode node, NCFlow flow) {
		// Keys are built from toString, so two distinct nodes or flows with the same text share
		// one entry.
		return node.toString() + "." + flow.toString();
	}

	/**
	 * Keys of node and flow pairs already passed; computeAll does not clear this set, only mapNFAC
	 * and orderedFlows.
	 */
	HashSet<String> dones = new HashSet<String>();
	HashMap<NCNode,ArrayList<NCFlow>> mapInputFlows = new HashMap<NCNode,ArrayList<NCFlow>>();

	HashMap<String,Double> mapNFCOutPrec = new HashMap<String,Double>(); // by port
	/**
	 * Shape reaching a node for a flow; an entry existing means the flow has arrived at that node.
	 */
	HashMap<String,ShapedTokenBucket> mapNFAC = new HashMap<String,ShapedTokenBucket>();
	
	HashMap<NCFlow,ArrayList<NCNode>> mapFTargets = new HashMap<NCFlow,ArrayList<NCNode>>();

	boolean blocked = false;
	boolean reportingBlocked = false;
	
	/**
	 * Static, so it is shared by every instance; it holds the blocking reasons recorded during the
	 * last pass.
	 */
	public static TreeSet<String> sbReportingBlocked= new TreeSet<String>();
	
	/**
	 * Propagate all flows through the network to detect cyclic dependencies
	 * @throws NCException if some flows can not reach their targets
	 */
	@Override
	public void computeAll() throws NCException {
		// Must be set before the passes, because output ports compare flow priorities through it.
		prioUtil = new PrioUtil(graph.getPrj());
		
		orderedFlows.clear();

		// at first, build the map of input flows per node
		computeMapInputFlows();
		
		
		for (NCFlow flow : graph.getFlows()) {
			// Copied because reached targets are removed from this list, while setNFACNext still
			// iterates the graph's own targets.
			ArrayList<NCNode> l = new ArrayList<NCNode>(graph.getFlowTargets(flow));
			mapFTargets.put(flow, l);
		}
		
		nbFlows = computeNbTargets();
		
		mapNFAC.clear(); // clear active shapes

		if (monitor != null) {
			monitor.beginTask("Searching loops", IProgressMonitor.UNKNOWN);
		}
		
		for (loop = 1; loop <= NB_LOOPS; loop++) {
			// A pass counts as blocked unless some step below sets this back to false.
			blocked = true;
			
			if (monitor != null) {
				monitor.subTask(String.format("Loop %d", loop));
			}
			
	    	for (NCFlow flow : graph.getFlows()) {
	    		ArrayList<NCNode> toBeRemoved = new ArrayList<NCNode>();
	    		for (NCNode target : mapFTargets.get(flow) ) {
	    			boolean r = computeToNode(flow, target, loop);
					if (r) {
	    				toBeRemoved.add(target);
	    			}
	    		}
	    		// Removed after the loop to avoid modifying the list while iterating it.
	    		mapFTargets.get(flow).removeAll(toBeRemoved);
	    		
	    		// have all targets been lead to the end ?
	    		if (mapFTargets.get(flow).isEmpty()) { // yes !
	    			// Records the order in which flows became fully propagated, with each TechFlow
	    			// listed once.
	    			if (!orderedFlows.contains(flow.getTechElement())) {
	    				orderedFlows.add(flow.getTechElement());
	    			}
	    		}
	    	}
	    	
	    	// are we blocked? (nobody progressed)
	    	if (blocked) {
	    		// reportingBlocked is never reset, so the second pass without progress ends the
	    		// search, even if passes with progress came between.
	    		if (reportingBlocked) {
	    			break; // several loops without progression: we have deadlock
	    		} else {
		    		reportingBlocked = true;
		    		// Reasons gathered in this blocked pass are dropped; after a break the set
		    		// holds those of the final pass only.
		    		sbReportingBlocked.clear();
	    		}
	    	} else {
	    		sbReportingBlocked.clear();
	    	}
	    	
	    	int pending = computeNbTargets();
    		if (pending == 0) { // nothing anymore to do: we may quit
    			break;
    		}
	    	
		} // end loop
		
		if (monitor != null) {
			monitor.done();
		}
		
		// Recounted because the loop can also end by a break on blocking or by reaching NB_LOOPS.
		int pending = computeNbTargets();
		
		if (pending > 0)
		{
			// The message is empty; the blocking reasons are in sbReportingBlocked.
			throw new NCException(NCException.ETypeException.CYCLE_FOUND,"");
			
		}
		
		
		
	}

	private int computeNbTargets() {
		int res = 0;
		for (ArrayList<NCNode> l : mapFTargets.values()) {
			res+= l.size();
		}
		return res;
	}

	
    long numFlow = 0, nbFlows = 0;
    long loop;

	private PrioUtil prioUtil;

    private ArrayList<TechFlow> orderedFlows = new ArrayList<TechFlow>();

	
	/**
	 * Compute one flow to node
	 * @param flow
	 * @param target
	 * @return true if the flow has reached the target, false if it is blocked
	 */
	private boolean computeToNode(NCFlow flow, NCNode target, long loop) {

		// Nodes already in dones are skipped, so a later pass resumes where this path was blocked.
		List<NCNode> nodes = flow.getPathes().get(target);
		for (int i = 0; i < nodes.size(); i++) {
			NCNode nc = nodes.get(i);

			// has the flow already passed through the node?
			if (dones.contains(createKey(nc, flow))) {
				continue; // just to go to next node
			}

			boolean isSource = true;
			
			NodeType nodeType = nc.getNodeType();

			// The first node, or an end system core anywhere on the path, restarts the flow with a
			// unit shape.
			if (i != 0 && nodeType != NodeType.END_SYSTEM_CORE) {
				isSource = false;
			}
			
			if (isSource)
			{
				// first node or end system core: start with a unit shape
				ShapedTokenBucket out = new ShapedTokenBucket(1.0);
				// Stores the shape on the successor of nc on every path of the flow, so branches
				// that share nc all receive it.
				setNFACNext(nc, flow, out);
				dones.add(createKey(nc, flow));
				blocked = false; // we have progressed
				continue;
			}

				
			if (nodeType == NodeType.SWITCH_IN_PORT) {
				// pass the shape to the next node
				ShapedTokenBucket out = getNFAC(nc, flow);
				setNFACNext(nc, flow, out);
				dones.add(createKey(nc, flow));
				blocked = false; // we have progressed
				continue;
			}

			if (nodeType == NodeType.SWITCH_CORE) {
				// pass the shape to the next node
				ShapedTokenBucket out = getNFAC(nc, flow);
				setNFACNext(nc, flow, out);
				dones.add(createKey(nc, flow));
				blocked = false; // we have progressed
				continue; 
			}
			
			// output port (switch or end system)
			if (nodeType == NodeType.END_SYSTEM_OUT_PORT || nodeType == NodeType.SWITCH_OUT_PORT) {
				
				// An output port waits for every flow that enters it, whatever its priority. One
				// missing shape records a reason and stops this path without touching its later
				// nodes.
				ArrayList<NCFlow> inputFlows = mapInputFlows.get(nc);
				
				// check all flow are in place
				for (NCFlow otherFlow : inputFlows) { 
					Function otherAc = getNFAC(nc,otherFlow);
					if (otherAc == null) {
						String pb = flow.getTechElement().getName() + 
								" is requiring " + otherFlow.getTechElement().getName()
								+ " on " + nc.toString() ;
						sbReportingBlocked.add(pb);
						return false;
					}
					
				}
				// propagate the input flows having the same priority
				int currentPriority = NCUtil.getPriorityValue(flow,prioUtil);
				// All same-priority input flows, this one included, cross the port together. Flows
				// of other priorities cross when their own paths reach this port.
				for (NCFlow inputFlow : inputFlows) { 
					int prio = NCUtil.getPriorityValue(inputFlow,prioUtil);
					if (currentPriority != prio) continue;
					ShapedTokenBucket in = getNFAC(nc,inputFlow);
					
					setNFACNext(nc, inputFlow, in);
					dones.add(createKey(nc, inputFlow));
				
				}
				blocked = false; // we have progressed
				continue;
			} // end of output port management

			// everything else: simple link
			ShapedTokenBucket out = getNFAC(nc, flow);
			setNFACNext(nc, flow, out);
			dones.add(createKey(nc, flow));
			blocked = false; // we have progressed		

		} // end of nodes loop

		// Reached only when every node of the path has been passed.
		return true; // next
	}



	/**
	 * Set a flow curve at the node following a given one
	 * @param nc0 on which node ? (the active shape is for the next one)
	 * @param flow which flow ?
	 * @param out ac
	 */
	private void setNFACNext(NCNode nc0, NCFlow flow, ShapedTokenBucket out) {
		
		for (NCNode target : graph.getFlowTargets(flow)) {
			List<NCNode> l = flow.getPathes().get(target);
			// Stops before the last node, which has no successor, and takes only the first
			// occurrence of nc0 on each path.
			for (int i = 0; i < l.size()-1; i++) {
				NCNode nc = l.get(i);
				if (nc.equals(nc0)) {
					setNFAC(l.get(i+1), flow, out);
					break;
				}
			}
		}

	}

	/**
	 * Get the last computed shape 
	 * @param nc
	 * @param flow
	 * @return
	 */
	private ShapedTokenBucket getNFAC(NCNode nc, NCFlow flow) {
		return mapNFAC.get(createKey(nc, flow));
	}
	
	
	/**
	 * 
	 * @param nc
	 * @param flow
	 * @param ac
	 */
	private void setNFAC(NCNode nc, NCFlow flow, ShapedTokenBucket ac) {
		mapNFAC.put(createKey(nc, flow), ac);
	}
	

	/**
	 * Compute and store the input flows of each node, and the transmission
	 * capacity preceding each output port for each flow
	 */
	private void computeMapInputFlows() {
		
		// explore node by node with flow targets
		for (NCFlow flow : graph.getFlows()) {
			HashSet<NCNode> nodes = new HashSet<NCNode>();
			// source node
			NCNode ncSource = flow.getSource();
			for (NCNode target : graph.getFlowTargets(flow)) {
				
				// we must keep track of previous ncNode
				NCNode ncPrec = ncSource;
				
				// Every node of every path lists the flow among its inputs once, even when several
				// targets share the node.
				for (NCNode nc : flow.getPathes().get(target)) {
					
					ArrayList<NCFlow> l = mapInputFlows.get(nc);
					if (l == null) {
						l  = new ArrayList<NCFlow>();
						mapInputFlows.put(nc, l);
					}
					if (!l.contains(flow))
					{
						l.add(flow);
					}
					
					nodes.add(nc);
					
					if (nc.getNodeType() == NodeType.END_SYSTEM_OUT_PORT ||
							nc.getNodeType() == NodeType.SWITCH_OUT_PORT) {
						// we need also a data by port
						mapNFCOutPrec.put(nc.getTechElement().getName() +  flow.getTechElement().getName(), NCUtil.getTransmissionCapacity(ncPrec));				
						
						// because this is new port
						ncPrec = nc;
					}
					
				}

			} // end-for on target
			
		} // end of for on flow
		
	} // end of function that build input flows map

	/**
	 * This algorithm only checks for cycles: the delay and curve queries return null or 0, and no
	 * results are assigned.
	 */
	@Override
	public String getSC(NCNode nc, NCFlow flow) {
		return null;
	}

	@Override
	public String getAC(NCNode nc, NCFlow flow) {
		return null;
	}

	@Override
	public Double getNFdelay(NCNode nc, NCFlow flow) {
		return null;
	}

	@Override
	public double computeDelay(NCFlow flow, List<NCNode> nodesSubPath, boolean byClass) {
		return 0;
	}

	@Override
	public boolean preCalcul() {
    	prioUtil = new PrioUtil(graph.getPrj());
		return true;
	}

	@Override
	public void assignResults(Results results, EUnit unitDelays, EUnit unitBacklogs) {
		
	}


}
