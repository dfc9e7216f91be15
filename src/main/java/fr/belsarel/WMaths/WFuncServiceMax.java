package fr.belsarel.WMaths;

/**
 * A maximal service curve: the most data that a server may serve in any interval of length t.
 */
public class WFuncServiceMax extends WFuncService {

	public WFuncServiceMax(WFuncService other) {
		super(other);
	}
}
