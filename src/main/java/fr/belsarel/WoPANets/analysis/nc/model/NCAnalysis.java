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

	private NCNetwork graph;
	private IAlgorithm nativeEngine = null;

	public IAlgorithm getCalculationEngine()
	{
		return nativeEngine;
	}

	/**
	 * This method translates the project, runs the calculation engine selected
	 * by the code and assigns the computed values to the results element. On
	 * failure, the error description is added to errors and the results are
	 * cleared.
	 */
	public void startAnalysis(Project prj, ArrayList<String> errors, StringBuilder addInfo1, StringBuilder addInfo2,
			int code, boolean defMaximizeList, IProgressMonitor monitor, Results results, boolean logVRSize,
			double rhoAjust)
	{

		/*
		 * First we translate the prj
		 */
		NCTranslator translator = new NCTranslator(prj);
		translator.quickTranslate(logVRSize);

		this.graph = translator.getResultGraph();
		results.clear();

		if (code == CalculCodes.CALCUL_LITE.ordinal())
		{
			nativeEngine = new LiteEngine(graph, addInfo1, addInfo2, code, defMaximizeList, monitor, rhoAjust);
		} else if (code == CalculCodes.CALCUL_PMOO.ordinal())
		{
			nativeEngine = new PMMOBasicEngine(graph, addInfo1, addInfo2, code, defMaximizeList, monitor, rhoAjust,
					false);
		} else if (code == CalculCodes.CALCUL_PMOO_WORMHOLE.ordinal())
		{
			nativeEngine = new PMMOBasicEngine(graph, addInfo1, addInfo2, code, defMaximizeList, monitor, rhoAjust,
					true);
		} else if (code == CalculCodes.CALCUL_CHECK.ordinal())
		{
			nativeEngine = new CheckForLoops(graph, monitor);
		} else
		{
			nativeEngine = new NativeEngine(graph, addInfo1, addInfo2, code, defMaximizeList, monitor, rhoAjust);
		}
		try
		{
			nativeEngine.computeAll();

			/*
			 * Assign results
			 */
			results.setAssigned(true);
			results.setCode(code);

			EUnit delayUnit = WPNTechnoRequestFactory.getInstance().getDelaysUnit(prj.getTechnology());
			EUnit delayBacklog = WPNTechnoRequestFactory.getInstance().getBacklogsUnit(prj.getTechnology());
			nativeEngine.assignResults(results, delayUnit, delayBacklog);
		} catch (NCException e)
		{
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
		if (nativeEngine == null)
			return null;
		return nativeEngine.getNFdelay(nc, flow);
	}

	public String getAC(NCNode nc, NCFlow flow)
	{
		if (nativeEngine == null)
			return null;
		return nativeEngine.getAC(nc, flow);
	}

	public String getSC(NCNode nc, NCFlow flow)
	{
		if (nativeEngine == null)
			return null;
		return nativeEngine.getSC(nc, flow);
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
