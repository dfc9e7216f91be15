package fr.belsarel.WoPANets.analysis.nc.indirect;

import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnbasic.util.VRMisc;
import fr.belsarel.wpnrcp.model.PrioUtil;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class IndirectDelaysCalculation {
	
	private Project prj;
	private NCNetwork network;

	public IndirectDelaysCalculation(Project prj, NCNetwork network) {
		this.prj = prj;
		this.network = network;
	}
	
	/**
	 * A larger priority value counts as lower priority. LP, SP and HP select flows with a larger,
	 * equal or smaller value. With commonOutput, only flows sharing an output node with
	 * referencePath are kept. The reference flow itself is not excluded.
	 */
	public Collection<NCFlow> getFlowsFromReference(NCFlow referenceFlow, List<NCNode> referencePath, boolean commonOutput, boolean LP, boolean SP, boolean HP) {
		ArrayList<NCFlow> res = new ArrayList<>();

		List<NCNode> referenceOutputs = getOutputNodes(referenceFlow, referencePath);

		PrioUtil pu = new PrioUtil(this.prj);
		int priority = NCUtil.getPriorityValue(referenceFlow, pu);

		for (NCFlow flow : this.network.getFlows()){

			if (commonOutput) {
				List<NCNode> out = getOutputNodes(flow);
				// getOutputNodes returns a new list, so retainAll leaves the flow unchanged.
				out.retainAll(referenceOutputs);
				if (out.isEmpty())
					continue;
			}

			int pVal = NCUtil.getPriorityValue(flow, pu);
			if ((!LP && pVal > priority) || (!SP && pVal == priority) || (!HP && pVal < priority))
				continue;

			res.add(flow);
		}

		return res;
	}

	/**
	 * Uses only the first path in the map's iteration order, so for several targets a single
	 * branch is examined.
	 */
	public List<NCNode> getOutputNodes(NCFlow flow) {
		ArrayList<NCNode> res = new ArrayList<>();
		Iterator<List<NCNode>> pathIterator = flow.getPathes().values().iterator();

		if (!pathIterator.hasNext()) {
			return res;
		}

		List<NCNode> nodes = pathIterator.next();
		for (NCNode node : nodes) {
			if (node.getNodeType().isOutputType()) {
				res.add(node);
			}
		}

		return res;
	}

	public List<NCNode> getPureOutputNodes(NCFlow flow) {
		ArrayList<NCNode> res = new ArrayList<>();
		Iterator<List<NCNode>> pathIterator = flow.getPathes().values().iterator();

		if (!pathIterator.hasNext()) {
			return res;
		}

		List<NCNode> nodes = pathIterator.next();
		for (NCNode node : nodes) {
			if (node.getNodeType() == NodeType.SWITCH_OUT_PORT) {
				res.add(node);
			}
		}

		return res;
	}
	
	public List<NCNode> getPureOutputNodes(List<NCNode> nodes) {
		ArrayList<NCNode> res = new ArrayList<>();

		for (NCNode node : nodes) {
			if (node.getNodeType() == NodeType.SWITCH_OUT_PORT) {
				res.add(node);
			}
		}

		return res;
	}
	
	public List<NCNode> getOutputNodes(List<NCNode> nodes) {
		ArrayList<NCNode> res = new ArrayList<>();

		for (NCNode node : nodes) {
			if (node.getNodeType().isOutputType()) {
				res.add(node);
			}
		}

		return res;
	}

	public List<NCNode> getPathBeforeNode(NCFlow flow, NCNode nc) {
		ArrayList<NCNode> res = new ArrayList<>();

		{
			// Switch output ports of the flow before nc; the whole list when nc is not on the
			// path.
			for (NCNode node : getPureOutputNodes(flow)) {
				
				// Stop at the wanted node
				if (node.equals(nc)) {
					break;
				}
				res.add(node);
					
			}
		}
			
		return res;
	}
	
	public List<NCNode> getPathToNode(NCFlow flow, NCNode nc) {
		ArrayList<NCNode> res = new ArrayList<>();
		
		{
			for (NCNode node : getPureOutputNodes(flow)) {
				
				res.add(node);
				
				// Include the wanted node and stop to look further
				if (node.equals(nc)) {
					break;
				}					
			}
		}
			
		return res;
	}
	
	public List<NCNode> getOutputNodes(NCFlow flow, List<NCNode> path) {
		ArrayList<NCNode> res = new ArrayList<>();
		
		for (NCNode node : path) {
			if (node.getNodeType().isOutputType()) {
				res.add(node);
			}
		}
			
		return res;
	}
	
	/**
	 * Concatenates the output nodes of all paths, so a port shared by two branches appears twice.
	 */
	private List<NCNode> getOutputPortPath(NCFlow flow) {
		ArrayList<NCNode> res = new ArrayList<>();

		for (List<NCNode> nodes : flow.getPathes().values()) {

			for (NCNode node : nodes) {
				if (node.getNodeType().isOutputType()) {
					res.add(node);
				}
			}

		}

		return res;
	}
	
	/**
	 * First output of flow1, in flow1's order, also used by flow2; null when there is none.
	 */
	private NCNode getFirstIntersectOutputNode(NCFlow flow1, NCFlow flow2) {
		List<NCNode> path1 = getOutputPortPath(flow1);
		List<NCNode> path2 = getOutputPortPath(flow2);
		
		path1.retainAll(path2);
		
		if (path1.isEmpty())
			return null;
		
		return path1.get(0);
	}
	
	/**
	 * Union over all paths of the nodes from the first to the last given output, both included,
	 * without duplicates.
	 */
	private List<NCNode> getSubPathFromOutput(NCFlow flow, List<NCNode> outs) {
		ArrayList<NCNode> res = new ArrayList<NCNode>();
		if (outs.isEmpty()) return res;
		NCNode firstOut = outs.get(0);
		NCNode lastOut = outs.get(outs.size()-1);
		boolean inside = false;
		for (List<NCNode> nodes : flow.getPathes().values()) {
			inside = false;
			for (NCNode nc : nodes) {
				if (nc.equals(firstOut)) inside=true;
				if (inside && !res.contains(nc)) res.add(nc);
				if (nc.equals(lastOut)) break;
			}
		}

		return res;
	}
	
	/**
	 * Union of the nodes before the first node of subPath on the paths containing it; an empty
	 * subPath gives an empty result.
	 */
	private List<NCNode> getPrePath(NCFlow flow, List<NCNode> subPath) {
		ArrayList<NCNode> res = new ArrayList<NCNode>();
		NCNode firstNode = null;
		if (!subPath.isEmpty()) firstNode = subPath.get(0);
		for (List<NCNode> nodes : flow.getPathes().values()) {
			if (!nodes.contains(firstNode)) continue;
			for (NCNode nc : nodes) {
				if (nc.equals(firstNode)) break;
				if (!res.contains(nc)) res.add(nc);
			}
		}

		return res;
	}
	
	/**
	 * Converge indexes pair.
	 * <br>Gives the index of the last node of the reference path that also appears in the
	 * contending path, together with its first index in the contending path.
	 * @param referencePath The first path
	 * @param contendingPath The second path
	 * @return The convergence indexes, [-1, -1] if the paths don't intersect
	 */
	private int[] convIndexes(List<NCNode> referencePath, List<NCNode> contendingPath) {
		// For each reference node, j is its first match in the contending path, and later matches
		// overwrite earlier ones. Example: reference [A,B,C] and contending [X,B,C] give [2,2].
		int[] result = {-1, -1};
		
		for (int i = 0 ; i < referencePath.size() ; i++) { // for each node of the reference path
			
			for (int j = 0 ; j < contendingPath.size() ; j++) { // for each node of the contending path
				if (referencePath.get(i).getId() == contendingPath.get(j).getId()) { // compare node id
					result[0] = i; result[1] = j; // if node is the same, record indexes
					break;
				}
			}
			
		}
		
		return result;
	}
	
	/**
	 * Divergence indexes.
	 * <br>Starting from the convergence indexes, moves forward on both paths while
	 * they keep sharing the same nodes.
	 * If the two path don't intersect at all, then the result will be [-1, -1]
	 * @param referencePath The first path
	 * @param contendingPath The second path
	 * @return The last shared indexes, [-1, -1] if there is no intersection
	 */
	private int[] divIndexes(List<NCNode> referencePath, List<NCNode> contendingPath) {
		int[] result = convIndexes(referencePath, contendingPath);
		
		if (result[0] == -1 && result[1] == -1) return result;
		
		// The walk ends at the end of either path through IndexOutOfBoundsException.
		try {
			while (referencePath.get(result[0]+1).getId() == contendingPath.get(result[1]+1).getId()) {
				result[0]++; result[1]++;
			}
		} catch (IndexOutOfBoundsException i) { return result; }
		
		
		
		return result;
	}
	
	/**
	 * Last shared node index.
	 * @param referencePath The first path
	 * @param contendingPath The second path
	 * @return The last shared node index for the contending path
	 */
	private int lastSharedIndex(List<NCNode> referencePath, List<NCNode> contendingPath) {
		return divIndexes(referencePath, contendingPath)[1];
	}
	
	/**
	 * Convergent subpath
	 * @param referenceFlow The flow of reference
	 * @param contendingFlow The flow that contend with the flow of reference
	 * @param referencePathSection The section path of the reference flow
	 * @return The convergent subpath 
	 */
	private List<NCNode> subpath(NCFlow referenceFlow, NCFlow contendingFlow, List<NCNode> referencePathSection) {
		List<NCNode> contendingPath = getOutputPortPath(contendingFlow);
		long payloadSize = NCUtil.getMaxPayloadSize(referenceFlow);
		ArrayList<NCNode> subpath = new ArrayList<>();
		
		// The subpath starts right after the last node shared with the reference section.
		int startIndex = lastSharedIndex(referencePathSection, contendingPath);
		
		if (startIndex == -1) return subpath; // in case where there is no intersection, return an empty subpath
		
		// follow the contending path until the payload is absorbed by the output buffers
		for (int nodeIndex = startIndex+1 ; nodeIndex < contendingPath.size() && payloadSize >= 0 ; nodeIndex++) {
			NCNode currentNode = contendingPath.get(nodeIndex);
			subpath.add(currentNode);
			
			long bufferSize = VRConvert.atoi(currentNode.getTechElement().getValue("NODE_OUT_BUFFER"));
			payloadSize -= bufferSize;
			
		}
		
		return subpath;
	}
	
	/**
	 * Convergent subpath
	 * @param referenceFlow The flow of reference
	 * @param contendingFlow The flow that contend with the flow of reference
	 * @return The convergent subpath 
	 */
	private List<NCNode> subpath(NCFlow referenceFlow, NCFlow contendingFlow) {
		List<NCNode> referencePathSection = getOutputPortPath(referenceFlow);
		return subpath(referenceFlow, contendingFlow, referencePathSection);
	}
	
	/**
	 * The order of path1 is kept and new nodes of path2 are appended. With a null side, the other
	 * list is returned itself.
	 */
	private List<NCNode> mergePaths(Blocking blocking, List<NCNode> path2) {
		if (blocking == null) return path2;
		List<NCNode> path1 = blocking.getIndirectSubPath();
		return mergePaths(path1, path2);
	}
	
	private List<NCNode> mergePaths(List<NCNode> path1, List<NCNode> path2) {
		if (path1 == null) return path2; if (path2 == null) return path1;
		
		ArrayList<NCNode> merged = new ArrayList<>(path1.size() + path2.size());
		merged.addAll(path1);
		
		for (NCNode currentNode : path2) {
			if (!merged.contains(currentNode)) {
				merged.add(currentNode);
			}
		}
		
		return merged;
	}
	
	/**
	 * Indirect blocking flow.
	 * <br> Go through every flow and find the indirectly blocking flows
 	 * @param flowOfInterest The flow for which convergence flows must be found
	 * @param path The path along which we should look for blocking convergence flow
	 * @param toIgnore The flows to ignore as they are already computed
	 * @return The indirectly blocking flows
	 */
	public Map<NCFlow, Blocking> getIBflows(NCFlow flowOfInterest, List<NCNode> path, List<NCFlow> toIgnore) {
		// Works in two steps. First it collects same-priority flows sharing an output with the
		// flow of interest. Then it follows the flows contending with those, level by level. The
		// maps use VRMisc.compareNames, so flows it deems equal share one entry.
		TreeMap<NCFlow, Blocking> IBset = new TreeMap<>(VRMisc.compareNames);
		TreeMap<NCFlow, List<NCNode>> initSet = new TreeMap<>(VRMisc.compareNames);
		TreeMap<NCFlow, List<NCNode>> flowsToProcess = new TreeMap<>(VRMisc.compareNames);
		
		// For all same priority flows that contend with the flow of interest (spFlow = same priority flow)
		for (NCFlow spFlow : getFlowsFromReference(flowOfInterest, path, true, false, true, false)) { 
		
			// Flow of interest and ignorable flows must be skipped as non relevant
			if (spFlow.equals(flowOfInterest) || toIgnore.contains(spFlow)) continue;
			
			List<NCNode> currentSubpath = subpath(flowOfInterest, spFlow);
			if (currentSubpath.isEmpty()) continue;
			
			if (flowsToProcess.containsKey(spFlow)) {
				initSet.put(spFlow, mergePaths(initSet.get(spFlow), currentSubpath));
				flowsToProcess.put(spFlow, mergePaths(flowsToProcess.get(spFlow), currentSubpath));
			} else {
				initSet.put(spFlow, currentSubpath); // direct flow that being study directly
				flowsToProcess.put(spFlow, currentSubpath); // direct flow that will be studied further
			}
			
		}
		
		// Searching and building indirectly contending flow:
		TreeSet<NCFlow> processed = new TreeSet<>(VRMisc.compareNames);
		
		while(!flowsToProcess.isEmpty()) {
			// Takes the first entry in comparator order.
			Map.Entry<NCFlow,List<NCNode>> currentEntry = flowsToProcess.entrySet().iterator().next();
			NCFlow currentFlow = currentEntry.getKey();
			List<NCNode> currentPath = currentEntry.getValue();
			flowsToProcess.remove(currentFlow, currentEntry.getValue()); // extract from to be processed path
			
			for (NCFlow currentContendingFlow : getFlowsFromReference(currentFlow, currentPath, true, false, true, false)) {
				
				// The current flow and ignorable flows must be skipped
				if (currentContendingFlow.equals(currentFlow) || toIgnore.contains(currentContendingFlow)) continue;
				
				// If the flow already exist in the initial set, the path from it remain instigator for indirect flow
				if (initSet.containsKey(currentContendingFlow)) continue;
				
				// Flows already processed are skipped
				if (processed.contains(currentContendingFlow)) continue;
				
				List<NCNode> currentSubpath = subpath(currentFlow, currentContendingFlow, currentEntry.getValue());
				
				if (currentSubpath.isEmpty()) continue;
				
				// Adds to any subpath already recorded for this flow, then widens it to the
				// contiguous span on the flow's own paths.
				List<NCNode> newSubpath = getSubPathFromOutput(currentContendingFlow, mergePaths(IBset.get(currentContendingFlow), currentSubpath));
				
				List<NCNode> preSubpath = getPrePath(currentContendingFlow, newSubpath);
				
				// The origin is the first output shared by the flow of interest and the
				// intermediate flow; it may be null.
				IBset.put(currentContendingFlow, new Blocking(currentContendingFlow, newSubpath, preSubpath, getFirstIntersectOutputNode(flowOfInterest,currentFlow)));
				flowsToProcess.put(currentContendingFlow, newSubpath);
				processed.add(currentContendingFlow);
			}		
		}
		
		return IBset;
	}
	
	
}
