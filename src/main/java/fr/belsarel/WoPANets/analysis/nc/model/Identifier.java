package fr.belsarel.WoPANets.analysis.nc.model;

/**
 * Générateur unique d'identifiants.
 */
class Identifier {

	/** identifiant courant */
	private int current = 0;

	/** unique instance de l'identifieur */
	private static Identifier instance;

	private Identifier() {
		instance = this;
	}

	public static Identifier getInstance() {
		if (instance == null) {
			instance = new Identifier();
		}
		return instance;
	}

	/**
	 * Retourne le prochain identifiant.<BR>
	 * 
	 *  
	 * @return Le prochain identifiant
	 */
	public int getNextId() {
		// Ids start at 0 and grow by one per call for the whole lifetime of the single instance.
		return current++;
	}

}
