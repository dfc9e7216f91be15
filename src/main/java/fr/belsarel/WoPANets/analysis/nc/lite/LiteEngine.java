package fr.belsarel.WoPANets.analysis.nc.lite;

import fr.belsarel.WoPANets.analysis.nc.maths.Calcul;
import fr.belsarel.WoPANets.analysis.nc.maths.RateLatency;
import fr.belsarel.WoPANets.analysis.nc.maths.ShapedTokenBucket;
import fr.belsarel.WoPANets.analysis.nc.model.AbstractCalculationEngine;
import fr.belsarel.WoPANets.analysis.nc.model.IAlgorithm;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.WoPANets.analysis.nc.natif.BLS;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.PrioUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation Interface NC.
 *         <ul>
 *         <li>Scheduling Types:
 *         <ul>
 *         <li>Static Priority</li>
 *         <li>Static Priority with Blocking</li>
 *         </ul>
 *         </li>
 *         <li>Metrics:
 *         <ul>
 *         <li>Delay</li>
 *         <li>Backlog</li>
 *         <li>Contention</li>
 *         <li>Loss Rate</li>
 *         </ul>
 *         </li>
 *         <li>Criterions:
 *         <ul>
 *         <li>result for each path (or target)</li>
 *         </ul>
 *         </li>
 *         </ul>
 * 
 */
public class LiteEngine extends AbstractCalculationEngine implements	IAlgorithm {

	private static final boolean TRACE = false;
	

	// Constructeur
	public LiteEngine(	NCNetwork graph,
			StringBuilder sbReportingBlocked,
			StringBuilder sbTrace,
			int code,
			boolean shaping,
			IProgressMonitor monitor,
			double maxDelay) {
		super(graph, sbReportingBlocked, sbTrace, code, shaping, monitor,maxDelay);
	}

	

	// Redefinition des tableaux du calcul (NCnode:NCFlow)
  HashMap<String, ShapedTokenBucket> mapNFAC = new HashMap<String, ShapedTokenBucket>();
  HashMap<String, RateLatency> mapNFSC = new HashMap<String, RateLatency>();
  
	@Override
	protected void initACSCCurves() {
		// The maps are emptied so that curves from a previous run are not reused.
		mapNFAC.clear();
		mapNFSC.clear();
	}


  // Fonction principale du calcul
	@Override
	protected boolean computeToNode(
			NCFlow flow, 
			List<NCNode> nodesSubPath, 
			long loop, 
			boolean byClass) {

		int maxPayload = NCUtil.getMaxPayloadSize(flow);
		double maxPayloadValue = EUnit.unScaleValue(maxPayload, unitBacklogs);
		
		
		for (int i = 0; i < nodesSubPath.size(); i++) {
			NCNode nc = nodesSubPath.get(i);

			// if already computed
			Double nodeDelay = getNFdelay(nc, flow);
			// Nodes already given a delay for this flow are skipped, so a later call can resume a
			// path.
			if (nodeDelay!=null) continue;

			// variables numeriques
			String sp = NCUtil.getServicePolicy(nc);
			boolean FP = sp.equals("STATIC_PRIORITY");
			boolean FP_BLS = sp.equals("STATIC_PRIORITY_WITH_BLS");
			
			double delay = 0.0;
			double C = NCUtil.getTransmissionCapacity(nc);

			NodeType nodeType = nc.getNodeType();

			//Si le port est l'origine du trajet ou s'il s'agit du core d'un End System
		  //La gigue de sortie du Core est l'arrive du end to end.
			if (i==0 || nodeType==NodeType.END_SYSTEM_CORE) {
				delay = 0.0;
				addNFdelay(nc, flow, delay);

				//Creation de la courbe d'arrive (rate,burst) a partir de la periode et de la gigue source
				double bag = NCUtil.getPeriod(flow);
				double jitter = NCUtil.getSourceJitter(flow);
				double rate = maxPayloadValue/bag;
				// For example, a payload of 1000, a period of 0.002 and a jitter of 0.001 give
				// rate 500000 and burst 1500.
				double burst = maxPayloadValue * (1 + jitter/bag);
				ShapedTokenBucket out = new ShapedTokenBucket(rate, burst);
				
				if (TRACE_STEPS) System.out.printf("%s: %s : %.2f \u00b5s\n",flow.getTechElement().getName(), nc.toString(),delay*1000000);
	
				//Remplissage de la table des courbes
				setNFACNext(nc, flow, out);
				
				if (nodeType ==  NodeType.END_SYSTEM_OUT_PORT || nodeType ==  NodeType.SWITCH_OUT_PORT) {
					ArrayList<NCFlow> inputFlows = getMapInputFlows().get(nc);
					for (NCFlow otherFlow : inputFlows) {
						if (otherFlow.equals(flow)) continue;
						setNFACNext(nc, otherFlow, out);
						System.out.printf("PP:%s: %s\n",otherFlow.getTechElement().getName(), nc.toString());
					}
				}
				
				continue;
			} 
			
			if (nodeType==NodeType.SWITCH_IN_PORT) {
				// avec un switch en StoreAndForward, il faut attendre la reception de la plus grande trame
				ArrayList<NCFlow> inputFlows = getMapInputFlows().get(nc);
				delay = 0.0;

				// Store and forward waits for the largest frame among all input flows. For
				// example, a payload of 1000 at C=1000000 gives 0.001.
				if (NCUtil.isStoreAndForward(nc))
					for (NCFlow inFlow : inputFlows) {
						double payload = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(inFlow), unitBacklogs);
						delay = Math.max(payload/C, delay);
					}
				addNFdelay(nc, flow, delay);
				if (TRACE_STEPS) System.out.printf("%s: %s : %.2f \u00b5s\n",flow.getTechElement().getName(), nc.toString(),delay*1000000);
				ShapedTokenBucket out = getNFAC(nc, flow);
				setNFACNext(nc, flow, out);
				
			} else if (nodeType==NodeType.SWITCH_CORE) {
				double techLatency = NCUtil.getTechnologicalLatency(nc);
				delay = techLatency;
				addNFdelay(nc, flow, delay);
				if (TRACE_STEPS) System.out.printf("%s: %s : %.2f \u00b5s\n",flow.getTechElement().getName(), nc.toString(),delay*1000000);
				ShapedTokenBucket out = getNFAC(nc, flow);
				setNFACNext(nc, flow, out);				  

			} else {
				//Le port est le port de sortie d'un switch ou End System, BLSOUTPUTPort
				ArrayList<NCFlow> inputFlows = getMapInputFlows().get(nc);

				//Creation des courbes d'arrive (Node,Class)
			  //Boucle sur l'ensemble des multiplexage
				if (nodeType==NodeType.END_SYSTEM_OUT_PORT || nodeType ==  NodeType.SWITCH_OUT_PORT || nodeType ==  NodeType.SWITCH_OUT_BLS_PORT) {
					ShapedTokenBucket acSum = null;
					
					int currentPriority = NCUtil.getPriorityValue(flow, prioUtil);
					double HpSumRates = 0;
					double HpSumBursts = 0;
					double LpMaxL = 0;
					
					
					
					// tous les flots entrants doivent deja avoir une courbe d'arrivee
					for (NCFlow nextFlow : inputFlows) {
						ShapedTokenBucket nextAc = getNFAC(nc, nextFlow);
						if (nextAc == null){

							String pb = flow.getTechElement().getName()+" is requiring "+nextFlow.getTechElement().getName()+" on "+nc.toString();
							sbReportingBlocked.append(pb+"\n");
							return false;
						}
					}
					
					// Flows are grouped by previous output node so that each group is shaped once.
					// Under static priority, only flows of the current priority are grouped;
					// otherwise all input flows are.
					HashMap<NCNode,ArrayList<NCFlow>> nodePrec2Flow = new HashMap<NCNode,ArrayList<NCFlow>> ();
					for (NCFlow otherFlow : inputFlows) {
						int flowPriority = NCUtil.getPriorityValue(otherFlow, prioUtil);
						
						NCNode precNode = getNodeOutPrec(nc, otherFlow);
						
						if (FP||FP_BLS) {
							if (flowPriority != currentPriority) continue;
						}
						
						ArrayList<NCFlow> flowsOfPrec  = nodePrec2Flow.get(precNode);
						if (flowsOfPrec==null) {
							flowsOfPrec = new ArrayList<NCFlow>();
							nodePrec2Flow.put(precNode, flowsOfPrec);
						}
						flowsOfPrec.add(otherFlow);
					}
					
					boolean higherFound = false;
					// on recense les infos partageables
					for (NCFlow otherFlow : inputFlows) {
						int flowPriority = NCUtil.getPriorityValue(otherFlow, prioUtil);
						
						ShapedTokenBucket acOther = getNFAC(nc, otherFlow);
						// on ne considere que les HP pour le bon calculs
						if (hp(flowPriority, currentPriority)) {
							higherFound = true;
							HpSumRates += acOther.getRate();
							Double COutPrec  = getCapacityOutPrec(nc, otherFlow);
							if (COutPrec!=null && COutPrec>0)    {
								double burstOld = acOther.getBurst();
								double payload = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(otherFlow), unitBacklogs);
								// Part of the burst is removed because the upstream link at rate
								// COutPrec serialises each frame. For example, rate 1000, payload
								// 100 and COutPrec 100000 remove 1 from a burst of 50, so 49 is
								// added.
								double burstShift = acOther.getRate()*payload/COutPrec;
								HpSumBursts += burstOld - burstShift;
							} else {
								HpSumBursts += acOther.getBurst();
							}
						}
						
						// On recherche les plus grandes trames LP
						if (lp(flowPriority, currentPriority)) {
							double payload = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(otherFlow), unitBacklogs);
							if (payload > LpMaxL) {
								LpMaxL = payload;
							}
						}
					}

					
					//Boucle sur l'ensemble des noeuds precedents
					//La courbe d'arrive agregee sur un port se calcul en fonction d'un agregat 
					//des courbes d'arrivee des flots entrant
					//Les courbes sont agregees par noeud precedent, et seulement dans le cas FP, que sur la famille de flots identiques
					NCNode BLSprec = getNodeBLSPrec(nc);
					for (NCNode precNode : nodePrec2Flow.keySet()) {
				
						ArrayList<NCFlow> precFlows = nodePrec2Flow.get(precNode);

						ShapedTokenBucket acPrec = null;
						Double cOutPrecPrec = null;
						
						//Début partie qui agrège les flots de même priorité qui ont le comportement commun
						for (NCFlow otherFlow : precFlows){
							ShapedTokenBucket acOther = getNFAC(nc, otherFlow);
							
							if (acPrec==null) {
								acPrec = acOther;
								// All flows in this group share precNode, so the capacity of the
								// first flow stands for the whole group.
								cOutPrecPrec = getCapacityOutPrec(nc, otherFlow);
							} else {
								acPrec = ShapedTokenBucket.add(acPrec, acOther); 	
							}

						}
						
						if (cOutPrecPrec != null) {
							// The BLS limit replaces link shaping only when a BLS node is
							// upstream, no higher-priority flow shares the port, and the port is
							// not itself a BLS output.
							boolean applyBLS = false;
							if (BLSprec != null) {
								if (!higherFound) {
									applyBLS = true;
								}
								// pas de limitation BLS sur un port de sortie BLS
								if ( nodeType == NodeType.SWITCH_OUT_BLS_PORT) 
									applyBLS = false;
							} 
							
							if ( applyBLS ) {
								BLS bls = new BLS(nc, L_CDT_max, L_NCDT_max);
								ShapedTokenBucket tbGamma = bls.getServiceMaxLinear();
								acPrec = ShapedTokenBucket.min(acPrec, tbGamma);								
							} else {
								if (shaping)
									acPrec = ShapedTokenBucket.shape(acPrec, cOutPrecPrec);
							}
						}
						
						
						// Agregation
						if (acSum==null) {
							acSum = acPrec;
						} else {
							acSum = ShapedTokenBucket.add(acSum, acPrec);
						}
					} // End For
						
					// Calcul du temps d'expiration
					RateLatency sc;  
					if (FP_BLS&& nodeType==NodeType.SWITCH_OUT_BLS_PORT) {
						ALGO("T6.35..39");
						BLS bls = new BLS(nc, L_CDT_max, L_NCDT_max);					
						sc = bls.getSC_CDT_RL();
					} else if (BLSprec!=null && higherFound) {
						// BLS en amont et flots plus prioritaires :
						// courbe de service residuelle pour la priorite courante
						BLS bls = new BLS(nc, L_CDT_max, L_NCDT_max);
						ALGO("@T6.23");
						double   rNBLSfp = (C - HpSumRates);
						double   lNBLSfp = HpSumBursts / rNBLSfp;
						RateLatency scNBLSfp = new RateLatency(rNBLSfp, lNBLSfp);

						ALGO("T6.24 (Th.6 Eq. (22))");
						RateLatency scNBLSbls = bls.getStrictServiceMinLinear();

						// tranform from sw to node -> only the left SC
						ALGO("T6.29");
						// Take the better of the fixed-priority residual curve and the BLS strict
						// curve, then shift it by -L_ALL_max before removing the higher-priority
						// token bucket.
						RateLatency scNBLSsw_1 = RateLatency.max(scNBLSfp, scNBLSbls);
						RateLatency scNBLSsw = RateLatency.shift(scNBLSsw_1, -L_ALL_max);

						ALGO("T6.30");
						double burst = HpSumBursts + LpMaxL;
						sc = RateLatency.subTB(scNBLSsw, HpSumRates, burst);
					} else {
						ALGO("T6.18");

						if (FP||FP_BLS) {
							double   rate = (C - HpSumRates);
							// The residual rate is what the higher priorities leave, and the
							// latency covers their bursts plus one blocking lower-priority frame.
							// For example, C=100, HpSumRates=20, HpSumBursts=30 and LpMaxL=10 give
							// rate 80 and latency 0.5. If HpSumRates reaches C, the rate is zero
							// or negative.
							double   lattency = (HpSumBursts + LpMaxL) / rate;
							sc = new RateLatency(rate,lattency);
						} else {
							// Without static priority, every input flow is in acSum, so the port
							// gives the full rate C with no latency.
							sc = new RateLatency(C);
						}
					}
					
					//Calcul des delais pour cette sortie
					delay = Calcul.getMaxHorizontalDeviationBeg(acSum, sc);
		
					//Memorisation de la courbe de service
					setNFSC(nc, flow, sc);

					//Calcul de la Backlog, uniquement pour les port de sortie = pas pour les BLS
					if (nodeType == NodeType.SWITCH_OUT_PORT) {
						if (FP) {
							double backlog = Calcul.getMaxVerticalDeviationBeg(acSum, sc);
							setNbacklog(nc, currentPriority, backlog);							
						} else { 
							double backlog = Calcul.getMaxVerticalDeviationBeg(acSum, sc);
							setNbacklog(nc, FIFO_PRIORITY, backlog);
						}
					}

					//Remplissage des courbes
					//Boucle sur l'ensemble des flots entrants
					for (NCFlow otherFlow : inputFlows) {
						// Under static priority, only flows of the current priority share this
						// delay; other priorities are computed when one of their own flows reaches
						// this port.
						if (FP||FP_BLS) {
							int flowPriority = NCUtil.getPriorityValue(otherFlow, prioUtil);
							boolean priorityDiff = flowPriority !=currentPriority;							
							if (priorityDiff) continue;
						}
						addNFdelay(nc, otherFlow, delay);
						if (TRACE_STEPS) System.out.printf("%s: %s : %.2f \u00b5s\n",otherFlow.getTechElement().getName(), nc.toString(),delay*1000000);
						ShapedTokenBucket acIn = getNFAC(nc, otherFlow);
						ShapedTokenBucket out = new ShapedTokenBucket(acIn);
						
						// la courbe d'arrivee est decalee du delai borne
						if (delay>0 && !Double.isInfinite(delay)) {
							out = ShapedTokenBucket.shiftLeft(out, delay);
						}
							
						if (shaping) {
							// Shaping at the input of the dynamic node based on cOutPrec
							Double COutPrec = getCapacityOutPrec(nc, otherFlow);
							if (COutPrec!=null && COutPrec>0) {
								double payload = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(otherFlow), unitBacklogs);
								// The same serialisation gain as in the higher-priority burst sum,
								// computed from the incoming rate.
								double b = acIn.getRate()*payload/COutPrec;
								out = ShapedTokenBucket.shiftDown(out, b);			
							}
						}
						
						//Remplissage de la table des courbes
						setNFACNext(nc, otherFlow, out);
					}
				} else if (nodeType != NodeType.END_SYSTEM_IN_PORT) {
					System.err.println("Impossible case !!!:"+nodeType);
				}
			}
		}

		return true;
	}
	
	private void ALGO(String string) {
	}


	private boolean hp(int flowPriority, int currentPriority) {
		// A smaller priority value means a higher priority.
		if (flowPriority < currentPriority) {
			return true;
		}
		return false;
	}


	private boolean lp(int flowPriority, int currentPriority) {
		if (flowPriority > currentPriority) {
			return true;
		}
		return false;
	}
	
  /**
   * For every target path, the curve is copied onto the hop after nodeIn. When nodeIn is the last
   * hop, nothing is stored. A null curve is ignored.
   */
  private void setNFACNext(NCNode nodeIn, NCFlow flow, ShapedTokenBucket out) {
	  if (out==null) return;
		for (NCNode target : graph.getFlowTargets(flow)) {
			List<NCNode> hops = flow.getPathes().get(target);
			// Paths to several targets may share this hop, so the same next node can be written
			// more than once with an equal copy.
			for (int i=0;i<hops.size()-1;i++) {
				NCNode nc = hops.get(i);
				if (nc.equals(nodeIn)) {
					setNFAC(hops.get(i+1), flow, new ShapedTokenBucket(out));
					break;
				}
			}
		}
  }
  

	private ShapedTokenBucket getNFAC(NCNode nc,NCFlow flow) {
		return mapNFAC.get(createKey(nc,flow));
	}


	private void setNFAC(NCNode nc,NCFlow flow, ShapedTokenBucket ac) {
		mapNFAC.put(createKey(nc,flow), ac);
	}
	

	private RateLatency getNFSC(NCNode nc,NCFlow flow) {
		return mapNFSC.get(createKey(nc,flow));
	}
	
	private void setNFSC(NCNode nc,NCFlow flow, RateLatency rl) {
		mapNFSC.put(createKey(nc,flow), rl);
	}

	
	// Specific metrics results
	@Override
	public void assignResults(Results results, EUnit unitDelays, EUnit unitBacklogs) {

		boolean pbBacklog = false;		
		// Backlogs per port
    for (NCNode swPort : getNodesForBacklog()) {
      double res = EUnit.scaleValue(getNbacklog(swPort), unitBacklogs);
		  HashMap<Integer, Double> allBacklogs = results.getQueue().get(swPort.getTechElement().getName());
		  if (allBacklogs==null) {
		  	allBacklogs = new HashMap<Integer, Double>();
			  results.getQueue().put(swPort.getTechElement().getName(), allBacklogs);
		  }
          
		  allBacklogs.put(swPort.getPortNum(), VRConvert.ceil(res));
    }

    int nbPbDelays = 0;
		int nbFlowsTarget = 0;
		//Calcul du delai sur les flots
		for (NCFlow flow : graph.getFlows()) {
			int priority = NCUtil.getPriorityValue(flow, prioUtil);
			HashMap<String, Double> delaysFlow = new HashMap<String, Double>();
			results.getDelayDetailled().put(flow.getTechElement().getName(), delaysFlow);
			double deadline = NCUtil.getDeadline(flow);
	
			//Addition des temps d'expiration sur les ports
			//Pour chaque flots en chaque destination
			for (NCNode target : graph.getFlowTargets(flow)) {
				List<NCNode> nodes = flow.getPathes().get(target);
				double res = 0.0;
				//Calcul de la somme des temps d'expiration sur les ports
				for (int i = 0; i < nodes.size(); i++) {
					NCNode nc = nodes.get(i);
					Double delayValue = getNFdelay(nc, flow);
					
					if (delayValue!=null) {
						results.addDelayPerPort(nc.getTechElement().getName(), nc.getPortNum(), getSense(nc), priority, delayValue);
            res += delayValue;
					}
				}

        // The deadline is compared with the sum in internal units, before it is scaled to
        // unitDelays.
        if (res>deadline) {
          nbPbDelays++;
        }
				
				delaysFlow.put(target.getTechElement().getName(),VRConvert.ceil(EUnit.scaleValue(res, unitDelays)));

				nbFlowsTarget++;
			}
		}
		results.consolidateDelayPrio();
		
		calculJitters(results, unitDelays, unitBacklogs);
		calculContention(results);
		if (nbFlowsTarget > 0) {
			// This is the percentage of flow-target pairs that miss the delay or jitter bound,
			// rounded up. For example, 2 delay misses and 1 jitter miss over 12 targets give 25.
			String[] lossRate = {String.format("%.0f",Math.ceil(100.0*(nbPbDelays+nbPbJitters)/nbFlowsTarget)), pbBacklog?"yes":"no"};
			results.setLossRate(lossRate);
		} else {
			String[] lossRate = {"0", "no"};
			results.setLossRate(lossRate);
		}
	}
	
	
	
	// Definition of the project too see Priorities
	@Override
	public boolean preCalcul() {
		// computeToNode reads priorities through prioUtil, so this must run first.
		this.prioUtil = new PrioUtil(graph.getPrj());
		return true;
	}


	@Override
	public String getAC(NCNode nc, NCFlow flow) {
		ShapedTokenBucket out =  getNFAC(nc, flow);
	  if (out==null) return null;
		return out.toString();
	}

	@Override
	public String getSC(NCNode nc, NCFlow flow) {
		RateLatency out =  getNFSC(nc, flow);
	  // A node with no stored service curve is reported as Dirac(0).
	  if (out==null) return "Dirac(0)";
		return out.toString();
	}


	@Override
	public boolean postComputeMapInput() {
		return true;
	}

	@Override
	public String getCalculationTitle() {
		return "Lite Total Flow Analsis";
	}


	@Override
	protected double calculDelay(NCFlow flow, List<NCNode> nodesSubPath, boolean byClass) {
		double delay = 0.0;
		//Calcul de la somme des temps d'expiration sur les ports
		for (int i = 0; i < nodesSubPath.size(); i++) {
			NCNode nc = nodesSubPath.get(i);
			Double delayValue = getNFdelay(nc, flow);
			// Nodes with no computed delay are skipped, so the sum covers only the nodes done so
			// far.
			if (delayValue!=null)
			  delay += delayValue;
		}
		return delay;
	}
}
