/*
 * Key pairing two objects for hash maps: equal when both parts are equal, hashed by XOR of both
 * hashes. Both parts must be non-null.
 */
package fr.belsarel.WoPANets.analysis.nc.model;

public class Key2  {
	public Object key1;
	public Object key2;
	public Key2(Object key1, Object key2){
		this.key1 = key1;
		this.key2 = key2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Key2)) return false;
		Key2 ref = (Key2)obj;
		if (key1.equals(ref.key1)){
			if (key2.equals(ref.key2)){
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode() {
		return key1.hashCode()^key2.hashCode();
	}
}
