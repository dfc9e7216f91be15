/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpn.calcul.services;

import fr.belsarel.wpnrcp.model.Project;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/** A calculation plug-in that the host loads. */
public interface IWPNCalcul {
  String getName();

  boolean launchAnalysis(Project prj, int code, boolean backup, IProgressMonitor monitor, double maxDelay);

  Collection<String> getCalculusErrors();

  String getPossibleCompatibilityIssue(Project prj);

  String[] getSupportedTechnologies();

  CalculOption[] getAvailableOptions();
}
