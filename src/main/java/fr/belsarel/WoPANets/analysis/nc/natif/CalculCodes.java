/*
 * Eight calculation mode constants, with no fields or behaviour.
 */
package fr.belsarel.WoPANets.analysis.nc.natif;

public enum CalculCodes {
	CALCUL_CHECK, CALCUL_LITE, 
	CALCUL_TFA_B, CALCUL_TFA_S,
	CALCUL_SFA_B, CALCUL_SFA_S,
	CALCUL_PMOO, CALCUL_PMOO_WORMHOLE
}
