package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.WoPANets.analysis.nc.check.CheckForLoops;
import fr.belsarel.WoPANets.analysis.nc.lite.LiteEngine;
import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.WoPANets.analysis.nc.natif.NativeEngine;
import fr.belsarel.WoPANets.analysis.nc.pmoo.PMMOBasicEngine;
import fr.belsarel.WoPANets.analysis.nc.translator.NCTranslator;
import fr.belsarel.wpn.techno.services.WPNTechnoRequestFactory;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is intended to be used by GUI. It made the bridge between the GUI
 * interface part and the NC analysis custom data structure.
 *
 *
 */
public class NCAnalysis
{

	/**
	 * Null until startAnalysis has run; getFlows, getEdges and getNodes dereference it, so they
	 * may only be called after an analysis.
	 */
	private NCNetwork graph;
	/**
	 * Stays null until the first startAnalysis, which is why the per-node getters below return
	 * null before any run.
	 */
	private IAlgorithm calculationEngine = null;

	public IAlgorithm getCalculationEngine()
	{
		return calculationEngine;
	}

	/**
	 * This method translates the project, runs the calculation engine selected
	 * by the code and assigns the computed values to the results element. On
	 * failure, the error description is added to errors and the results are
	 * cleared.
	 */
	public void startAnalysis(Project prj, ArrayList<String> errors, StringBuilder addInfo1, StringBuilder addInfo2,
			int code, boolean shaping, IProgressMonitor monitor, Results results, boolean backup,
			double maxDelay)
	{

		/*
		 * First we translate the prj
		 */
		NCTranslator translator = new NCTranslator(prj);
		translator.quickTranslate(backup);

		this.graph = translator.getResultGraph();
		// Cleared before the engine runs, so a run that fails leaves no values from an earlier run
		// behind.
		results.clear();

		// The code is compared with CalculCodes ordinals, so reordering that enum changes which
		// engine a stored code selects. Any code matching none of these falls through to
		// NativeEngine.
		if (code == CalculCodes.CALCUL_LITE.ordinal())
		{
			calculationEngine = new LiteEngine(graph, addInfo1, addInfo2, code, shaping, monitor, maxDelay);
		} else if (code == CalculCodes.CALCUL_PMOO.ordinal())
		{
			calculationEngine = new PMMOBasicEngine(graph, addInfo1, addInfo2, code, shaping, monitor, maxDelay,
					false);
		} else if (code == CalculCodes.CALCUL_PMOO_WORMHOLE.ordinal())
		{
			// Same engine as CALCUL_PMOO; only the last flag differs, selecting the wormhole
			// variant.
			calculationEngine = new PMMOBasicEngine(graph, addInfo1, addInfo2, code, shaping, monitor, maxDelay,
					true);
		} else if (code == CalculCodes.CALCUL_CHECK.ordinal())
		{
			calculationEngine = new CheckForLoops(graph, monitor);
		} else
		{
			calculationEngine = new NativeEngine(graph, addInfo1, addInfo2, code, shaping, monitor, maxDelay);
		}
		try
		{
			// Results are flagged as assigned only after computeAll returns. If computeAll throws,
			// neither the flag nor the code is set.
			calculationEngine.computeAll();

			/*
			 * Assign results
			 */
			results.setAssigned(true);
			results.setCode(code);

			// Units come from the project's technology, and the engine writes its values in these
			// units.
			EUnit delayUnit = WPNTechnoRequestFactory.getInstance().getDelaysUnit(prj.getTechnology());
			EUnit backlogUnit = WPNTechnoRequestFactory.getInstance().getBacklogsUnit(prj.getTechnology());
			calculationEngine.assignResults(results, delayUnit, backlogUnit);
		} catch (NCException e)
		{
			// Only the type description is reported; the exception's context string is not added
			// to errors.
			errors.add(e.getType().getDescription());
			results.clear();
		}
	}

	public NCNetwork getNCNetwork()
	{
		return graph;
	}

	/**
	 * get the maximum delay for a flow at a given node.
	 * 
	 * @param nc
	 * @param flow
	 * @return
	 */
	public Double getNCdelay(NCNode nc, NCFlow flow)
	{
		if (calculationEngine == null)
			return null;
		return calculationEngine.getNFdelay(nc, flow);
	}

	public String getAC(NCNode nc, NCFlow flow)
	{
		if (calculationEngine == null)
			return null;
		return calculationEngine.getAC(nc, flow);
	}

	public String getSC(NCNode nc, NCFlow flow)
	{
		if (calculationEngine == null)
			return null;
		return calculationEngine.getSC(nc, flow);
	}

	public Collection<NCFlow> getFlows()
	{
		return graph.getFlows();
	}

	public Collection<NCEdge> getEdges()
	{
		return graph.getEdges();
	}

	public Collection<NCNode> getNodes()
	{
		return graph.getNodes();
	}
}
