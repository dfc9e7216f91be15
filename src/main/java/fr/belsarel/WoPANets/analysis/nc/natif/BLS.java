package fr.belsarel.WoPANets.analysis.nc.natif;

import fr.belsarel.WMaths.WFuncFactory;
import fr.belsarel.WMaths.WFuncService;
import fr.belsarel.WMaths.WFuncServiceMax;
import fr.belsarel.WMaths.WFuncUtil;
import fr.belsarel.WoPANets.analysis.nc.maths.RateLatency;
import fr.belsarel.WoPANets.analysis.nc.maths.ShapedTokenBucket;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.wpnrcp.element.TechNode;

/**
 * Service curves for a node whose capacity C is split between send and idle phases by the fraction
 * BW. Times are in seconds, rates in bps and sizes in bits.
 */
public class BLS {

	/** TODO link to model */
	private double BW = 0.3;

	/** [bps] actual performance (includes sleep/synchro overhead) */
	private double Iidle;

	/** [bps] actual performance (includes sleep/synchro overhead) */
	private double Isend;

	/** [bits] */
	private double L_M = 1000;

	/** [bits] TODO link to model */
	private double L_R = 0;

	/** time to send L_M packet in Isend */
	private double delta_send_min;

	/** time for next L_m in Iidle after no L_m was in Iidle */
	private double delta_idle_min;

	/** time for next L_m in Iidle, after previous L_m was in Iidle */
	private double delta_idle_max;

	/** time to send next L_m in Isend, after previous L_m was in Idle */
	private double delta_send_max;

	/**
	 * [s] time to next L_m after idle, when server was idle (empty) (=work
	 * conservative) before.
	 */
	private double delta_send0_max;

	/** beta : BLS service curve is a lower bound of the one of delta_nominal_beta */
	private double delta_nominal_beta;

	/** gamma : upper bound of BLS service */
	private double delta_nominal_gamma;

	/** [bps] */
	private double C;

	// =====================================================
	// === les ctors
	public BLS(double C, double BW, double L_R, double L_M, double L_CDT_max, double L_NCDT_max) {
		// BW is kept strictly inside (0,1), so neither Iidle nor Isend is zero and the divisions
		// below stay finite.
		if (0 >= BW) BW = 1e-12;
		else if (BW >= 1) BW = 1 - 1e-12;

		this.C = C;
		this.BW = BW;
		this.L_R = L_R;
		this.L_M = L_M;

		// === je les calcule (avec un miniumum lié aux arrondis...)
		Iidle = BW * C;
		// Iidle + Isend = C. For example, C = 100e6 and BW = 0.3 give Iidle = 30e6 and Isend =
		// 70e6.
		Isend = C - Iidle;

		// Only L_M - L_R is counted. With L_M = 1000, L_R = 0 and Isend = 70e6, this is about 14.3
		// µs.
		delta_send_min = (L_M - L_R) / Isend;
		delta_idle_min = (L_M - L_R) / Iidle;

		delta_idle_max = ((L_M - L_R) / Iidle) + (L_NCDT_max / C);
		// Adds blocking by one L_CDT_max frame, plus the smaller of the idle-phase NCDT overrun
		// (rescaled to Isend) and the L_R catch-up.
		delta_send_max = ((L_M - L_R) / Isend) + (L_CDT_max / C) + Math.min(((L_NCDT_max / C) * (Iidle / Isend)), (L_R / Isend));

		// Uses the full L_M rather than L_M - L_R, because this bound starts from an empty server.
		delta_send0_max = L_M / Isend + L_CDT_max / C;

		// The beta period pairs the shortest send phase with the longest idle phase (a lower
		// bound). The gamma period pairs the opposites (an upper bound).
		delta_nominal_beta = delta_send_min + delta_idle_max;
		delta_nominal_gamma = delta_send_max + delta_idle_min;
	}

	public BLS(NCNode ncBLS, double L_CDT_max, double L_NCDT_max) {
		this(NCUtil.getTransmissionCapacity(ncBLS), NCUtil.getBW(ncBLS), NCUtil.getL_R(ncBLS), NCUtil.getL_M(ncBLS), L_CDT_max, L_NCDT_max);
	}

	// -----------------------------------------------------
	public double getBW() {
		return BW;
	}

	public double getIidle() {
		return Iidle;
	}

	public double getIsend() {
		return Isend;
	}

	public double getL_M() {
		return L_M;
	}

	public double getL_R() {
		return L_R;
	}

	public double getDelta_send_min() {
		return delta_send_min;
	}

	public double getDelta_idle_min() {
		return delta_idle_min;
	}

	public double getDelta_idle_max() {
		return delta_idle_max;
	}

	public double getDelta_send_max() {
		return delta_send_max;
	}

	public double getDelta_send0_max() {
		return delta_send0_max;
	}

	
	/**
	 * check if the Node has BLS policy
	 */
	public static boolean isBLSPolicy(TechNode node) {
		return node.getValue("NODE_SERVICE_POLICY").equals("STATIC_PRIORITY_WITH_BLS");
	}

	// =====================================================================
	// ======== getters des sc_bls
	// ================================================================
	public WFuncService getSC_CDT(double deadline) {
		// du stair
		WFuncFactory factory = new WFuncFactory(0);
		WFuncUtil cc = new WFuncUtil();

		// service correspondant au seul "CDT"
		// = stair descendant
		WFuncService sc1 = new WFuncService(factory.stairInf(this.delta_nominal_beta, C * this.delta_send_min, deadline));

		// service correspondant à la (remise en forme du) "Non CDT"
		// = somme d'un stair montant et d'une droite
		WFuncService sc2a = new WFuncService(factory.stairSup(this.delta_nominal_beta, C * this.delta_send_max, deadline));
		WFuncService sc2b = new WFuncService(factory.linear(C));
		WFuncService sc2 = new WFuncService(WFuncService.sub(sc2b, sc2a));
		// The line minus the staircase can go negative, so it is clipped at zero before the max.
		sc2 = new WFuncService(cc.positivePart(sc2));

		// on prend le max des 2 = le max entre CDT et non CDT
		return WFuncService.max(sc1, sc2);
	}

	public RateLatency getSC_CDT_RL() {
		// Long-run share of C over one beta period. For example, send_min = 14.3 µs and beta =
		// 47.6 µs give about 0.3 * C.
		double r = this.delta_send_min * this.C / this.delta_nominal_beta;
		double latency = this.delta_idle_max;
		RateLatency rl = new RateLatency(r, latency);

		return rl;
	}

	public ShapedTokenBucket getServiceMaxLinear() {
		double r1 = this.C * this.delta_send_max / this.delta_nominal_gamma;
		// The burst grows with delta_send0_max and shrinks as the send share of the gamma period
		// nears 1.
		double b1 = this.C * this.delta_send0_max * (1 - this.delta_send_max / this.delta_nominal_gamma);

		return new ShapedTokenBucket(r1, b1);
	}

	public WFuncServiceMax getServiceMax() {
		WFuncFactory factory = new WFuncFactory(0);
		WFuncUtil cc = new WFuncUtil();

		double r1 = this.C * this.delta_send_max / this.delta_nominal_gamma;
		double l1 = this.delta_send0_max;
		WFuncService sc1 = new WFuncService(factory.rateLatency_(r1, l1));

		// Idle-phase share of the gamma period. Here it is subtracted from C; in
		// getStrictServiceMin the send share is.
		double r2 = this.C * this.delta_idle_min / this.delta_nominal_gamma;
		double l2 = this.delta_send0_max;
		WFuncService sc2a = new WFuncService(factory.rateLatency_(r2, l2));

		WFuncService sc2b = new WFuncService(factory.rateLatency_(this.C, this.delta_send0_max));
		WFuncService sc2 = new WFuncService(WFuncService.sub(sc2b, sc2a));
		sc2 = new WFuncService(cc.positivePart(sc2));

		// on prend le max des 2
		WFuncService scr = WFuncService.max(sc1, sc2);
		// il faut marier le C
		scr = new WFuncService(cc.shape(scr, C));

		return new WFuncServiceMax(scr);
	}
	
	public RateLatency getStrictServiceMinLinear() {
		double r1 = this.C * this.delta_idle_min / this.delta_nominal_gamma;
		double l1 = this.delta_send0_max;
		return new RateLatency(r1, l1);
	}
		
	public WFuncService getStrictServiceMin() {
		WFuncFactory factory = new WFuncFactory(0);
		WFuncUtil cc = new WFuncUtil();

		double r1 = this.C * this.delta_idle_min / this.delta_nominal_gamma;
		double l1 = this.delta_send0_max;
		WFuncService sc1 = new WFuncService(factory.rateLatency_(r1, l1));		

		double r2 = this.C * this.delta_send_max / this.delta_nominal_gamma;
		double l2 = this.delta_send0_max;
		WFuncService sc2a = new WFuncService(factory.rateLatency_(r2, l2));		

		WFuncService sc2b = new WFuncService(factory.rateLatency_(this.C, this.delta_send0_max));
		WFuncService sc2 = new WFuncService(WFuncService.sub(sc2b, sc2a));		
		sc2 = new WFuncService(cc.positivePart(sc2));		
		
		// on prend le min des 2
		WFuncService scr = WFuncService.min(sc1, sc2);
		// nul jusqu'à delta_send0_max
		scr = new WFuncService(cc.zeroTill(scr, this.delta_send0_max));
			
		return scr;
	}
}
