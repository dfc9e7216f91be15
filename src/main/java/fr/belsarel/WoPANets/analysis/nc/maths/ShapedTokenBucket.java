package fr.belsarel.WoPANets.analysis.nc.maths;

import java.util.ArrayList;
import java.util.List;

/*
 * This class stands for simple Token Buckets and shaped Token Buckets 
 */
public class ShapedTokenBucket extends Function{
	
	private double capacity; // limited link capacity (linear: alpha(x)=Cx), we set capacity=infinity (positive_infinity) for a token bucket
	private ArrayList<Segment> segments = new ArrayList<Segment>(); // array of segments for shaped token bucket, empty for linear functions
	
	public double getCapacity() {return capacity;}
	public ArrayList<Segment> getSegments() {return segments;}
	
	/*
	 * Constructors
	 */
	// copy constructor
	public ShapedTokenBucket(ShapedTokenBucket other) {
		this.capacity = other.capacity;
		// Segments are copied one by one, so later updates on this object never reach other.
		for(Segment seg : other.segments) this.segments.add(new Segment(seg.getX(), seg.getY(), seg.getR()));
	}
	// constructor of a linear function alpha(x) = C x, C is the capacity
	public ShapedTokenBucket(double capacity) {
		this.capacity = capacity;
	}
	// constructor of a combined token buckets alpha(x) = min(r0*x+b0, r*x+b)
	public ShapedTokenBucket(double r0,
							double b0,
							double r,
							double b) {
		this.capacity = Double.POSITIVE_INFINITY;
		// alpha(x) = r0*x + b0
		if(r0==r) // no intersection
			this.segments.add(new Segment(0, b0, r0));
		else { // intersection
			// The two rate lines cross where r0*x+b0 = r*x+b. For example, r0=10, b0=1, r=2, b=5
			// gives x1=0.5 and y1=6. The second segment takes over from there.
			double x1 = ((b-b0)/(r0-r));
			double y1 = r0*x1+b0;
			// alpha(x) = r0*x + b0 (x>=0)
			this.segments.add(new Segment(0, b0, r0));
			// alpha(x) = r*x + b (x>=((b-b0)/r0))
			this.segments.add(new Segment(x1, y1, r));
		}
	}
	// constructor of a simple token buckets alpha(x) = min(Cx, b+rx), C is the capacity
	public ShapedTokenBucket(double capacity,double r,  double b) {
		this.capacity = capacity;
		if(capacity!=r) { // intersection
			// Capacity*x meets b+r*x at x = b/(C-r). For example, C=10, r=2, b=8 gives x1=1 and
			// y1=10. Below x1 the linear part capacity*x applies.
			double x1 = ((b)/(capacity-r));
			double y1 = capacity*x1;
			this.segments.add(new Segment(x1, y1, r));
		}
	}
	// constructor of a token buckets alpha(x) = b+rx
	public ShapedTokenBucket(double r,  double b) {
		this.capacity = Double.POSITIVE_INFINITY;
		this.segments.add(new Segment(0, b, r));
	}
	
	/*
	 * Utilities
	 */
	// translate the object to an array of segments
	private ArrayList<Segment> toSegments(){
		ArrayList<Segment> res = new ArrayList<Segment>();
		if(this.isLinear())
		{
			res.add(new Segment(0, 0, this.capacity));
		}
		else if(this.isTokenBuckect())
		{
			// The returned list shares Segment objects with this, so callers must not modify them.
			res.addAll(this.segments);
		}
		else
		{
			res.add(new Segment(0,0,this.capacity));
			res.addAll(this.segments);
		}
		return res;
	}
	// describe this as a list of Beg pieces, one per segment
	public List<Beg> getBegs(){
		ArrayList<Beg> res = new ArrayList<Beg>();
		ArrayList<Segment> segs = toSegments();
		int l = segs.size()-1;
		for(int i = 0; i<=l; i++) {
			Segment s = segs.get(i);
			if(i==l) res.add(new Beg(s.getX(), s.getY(), s.getR()));
			else {
				Segment sn = segs.get(i+1);
				res.add(new Beg(s.getX(), s.getY(),sn.getX(), sn.getY()));
			}
		}
		return res;
	}
	// f1 + f2 (linear + linear)
	// f1 + f2 (linear + TB)
	// f1 + f2 (linear + STB)
	// f1 + f2 (TB + TB)
	// f1 + f2 (TB + STB)
	// f1 + f2 (STB + STB)
	public static ShapedTokenBucket add(ShapedTokenBucket f1, ShapedTokenBucket f2) {
		ArrayList<Segment> segs1 = f1.toSegments();
		ArrayList<Segment> segs2 = f2.toSegments();
		int i1=0, i2 = 0;
		ShapedTokenBucket res = new ShapedTokenBucket(addPlus(f1.getCapacity(), f2.getCapacity()));
		
		// walk through the breakpoints of both functions and sum their slopes
		int s1 = segs1.size(), s2 = segs2.size();
		double x = 0;
		// This merges the breakpoints of both functions. An index past the end is clamped to the
		// last segment, so that slope keeps counting. The loop ends only once both next
		// breakpoints are infinite.
		while(i1<s1 || i2<s2) {
			double x_next1 = i1+1<s1 ? segs1.get(i1+1).getX() : Double.POSITIVE_INFINITY;
			double x_next2 = i2+1<s2 ? segs2.get(i2+1).getX() : Double.POSITIVE_INFINITY;
			double x_next= Math.min(x_next1, x_next2);
			Segment seg1 = segs1.get(i1<s1 ? i1 : s1-1);
			Segment seg2 = segs2.get(i2<s2 ? i2 : s2-1);
			res.segments.add(new Segment(x, f1.f(x)+f2.f(x), seg1.getR()+seg2.getR()));
			// Both indices advance when the breakpoints coincide, so no zero-length segment is
			// emitted.
			if(x_next1==x_next) i1++;
			if(x_next2==x_next) i2++;
			x = x_next;
		}

		ArrayList<Segment> oldSegments = new ArrayList<>(res.getSegments());
		res.getSegments().clear();

		// NaN differs from every slope, so the first segment is always kept. Later segments with
		// the same slope as the one before are folded into it.
		double lastSlope = Double.NaN;
		
		for(Segment seg : oldSegments) {
			if(lastSlope != seg.getR()) {
				lastSlope = seg.getR();
				res.getSegments().add(seg);
			}
		}

		// crop the sum by the capacity
		double capRes=res.getCapacity();
		if(Double.isFinite(capRes)) {
			for(int i=0;i<res.getSegments().size();i++) {
				Segment seg=res.getSegments().get(i);
				// Skip segments that start above the line capRes*x. The first one on or below it
				// is where the crop begins.
				if(capRes*seg.getX() < seg.getY()) continue;
				// This removes the i segments ahead of the found one from the front of the list.
				for(int j=i-1; j>=0; j--) res.getSegments().remove(0);
				// start the segment where it meets alpha(x) = capRes* x (x>0)
				double x0 = Calcul.getXIntersect(capRes, seg);
				// The start is only moved when an intersection x is finite. Otherwise the segment
				// keeps its own start.
				if(Double.isFinite(x0)){
					seg.update(x0, x0*capRes);
				}
				break;
			}

			// simplify if all sum are token bucket
			if(res.segments.size() >= 1) {
				Segment seg=res.getSegments().get(0);
				// A leading segment from the origin with slope capRes repeats the implicit linear
				// part capacity*x, so it is dropped.
				if(seg.getX() == 0 && seg.getY() == 0 && seg.getR() == capRes) {
					res.segments.remove(0);
				}
			}
		}

		return res;
	}
	private static double addPlus(double a, double b) {
		// An infinite capacity absorbs the other operand, so a sum with a token bucket stays
		// uncapped.
		if(Double.isInfinite(a)) return a;
		if(Double.isInfinite(b)) return b;
		return a+b;
	}
	
	/*
	 * public operations:
	 * shiftLeft(in,delay) => out
	 * shiftDown(in,dy) => out
	 * shape(in,capacity) => out
	 * min
	 */
	
	// in(t+delay) => out(t)
	public static ShapedTokenBucket shiftLeft(ShapedTokenBucket in, double delay) {
		
		if (in.isTokenBuckect())
		{
			Segment seg = in.getSegments().get(0);
			// Shifting b+r*t left by the delay raises the burst by r*delay. For example, r=2, b=5,
			// delay=3 gives a burst of 11.
			double dy = delay * seg.getR();
			ShapedTokenBucket res = new ShapedTokenBucket(seg.getR(), seg.getY() + dy);
			return res;
		}
		else if(in.isLinear())
		{
			double dy = delay * in.getCapacity();
			// C*x shifted by the delay becomes a token bucket with rate C and burst C*delay, and
			// its capacity becomes infinite.
			ShapedTokenBucket res = new ShapedTokenBucket(in.getCapacity(), dy);
			return res;
		}
		else
		{
			ArrayList<Segment> allSegs = in.toSegments();
			int i;
			// Starting at 1 guarantees i-1 is a valid index. i stops at the first breakpoint lying
			// after the delay.
			for(i = 1; i < allSegs.size(); i++)
			{
				if(allSegs.get(i).getX() > delay) break;
			}
			Segment firstSeg = allSegs.get(i-1);
			// The value reached at the delay becomes the burst of the result.
			double dy = (delay - firstSeg.getX()) * firstSeg.getR();
			ShapedTokenBucket res = new ShapedTokenBucket(firstSeg.getR(), firstSeg.getY() + dy);
			for ( ; i < allSegs.size(); i++)
			{
				Segment seg = allSegs.get(i);
				// Only abscissas shift, because out(t) equals in(t+delay).
				res.getSegments().add(new Segment(seg.getX() - delay, seg.getY(), seg.getR()));
			}
			return res;
		}
	}
	
	// in(t) => out(t)+ dy
	public static ShapedTokenBucket shiftDown(ShapedTokenBucket in, double dy) {
		
		if (in.isTokenBuckect())
		{
			Segment seg = in.getSegments().get(0);
			ShapedTokenBucket res = new ShapedTokenBucket(seg.getR(), seg.getY() - dy);
			return res;
		}
		else
		{
			// Only token buckets are shifted. Anything else is returned as an unchanged copy.
			System.err.println("ShiftDown: impossible case !!!");
			ShapedTokenBucket res = new ShapedTokenBucket(in);
			return res;
		}
	}
	
	// limit in by the linear function capacity*x (x>=0)
	public static ShapedTokenBucket shape(ShapedTokenBucket in, double capacity) {
		// the capacity does not constrain in
		if(capacity > in.capacity) return new ShapedTokenBucket(in);
		
		// foreach segment of in
		for(int i=0; i<in.getSegments().size(); i++) {
			Segment seg=in.getSegments().get(i);
			// if alpha(x) < segment then return crop(segment)
			if(capacity*seg.getX() > seg.getY()) {
				if(i==0) return new ShapedTokenBucket(in);
				ShapedTokenBucket res = new ShapedTokenBucket(capacity);
				Segment segIntersection=in.getSegments().get(i-1);
				double x1=Calcul.getXIntersect(capacity, segIntersection);
				double y1=capacity*x1;
				res.getSegments().add(new Segment(x1, y1, segIntersection.getR()));
				for(int j=i;j<in.getSegments().size();j++) {
					Segment seg0=in.getSegments().get(j);
					res.getSegments().add(new Segment(seg0.getX(), seg0.getY(), seg0.getR()));
				}
				return res;
				}
		}
		// Every segment starts above the line, so the crossing lies on the last segment.
		ShapedTokenBucket res = new ShapedTokenBucket(capacity);
		if(in.getSegments().size()>0) {
			// alpha(x) = capacity* x (x>0)
			// then the last segment
			Segment segIntersection=in.getSegments().get(in.getSegments().size()-1);
			double x1=Calcul.getXIntersect(capacity, segIntersection);
			double y1=capacity*x1;
			res.getSegments().add(new Segment(x1, y1, segIntersection.getR()));
		}
		return res;
	}
	
	/*
	 * other useful methods
	 */
	//check whether this stands for a linear function
	public boolean isLinear() {
		return getSegments().isEmpty();
	}
	//check whether this stands for a token buckect function
	public boolean isTokenBuckect() {
		if(!Double.isInfinite(getCapacity())) return false;
		if(getSegments().size()!=1) return false;
		return true;
	}
	//check whether this stands for a combined token buckect function
	public boolean isCombinedTokenBuckect() {
		if(!Double.isInfinite(getCapacity())) return false;
		if(getSegments().size()<=1) return false;
		return true;
	}
	//check whether this stands for a simple shaped token buckect function
	public boolean isSimple() {
		if(isTokenBuckect()) return false;
		if(getSegments().size()!=1) return false;
		return true;
	}
	//represent this as a string
	public String toString() {
		if(isLinear()) return "Linear(" + getCapacity() + ")";
		if(isTokenBuckect()) {
			Segment seg=getSegments().get(0);
			return "TokenBucket(" + seg.getY() + "," + seg.getR() + ")";
		}
		if(isSimple()) {
			Segment seg=getSegments().get(0);
			return "ShapedTokenBucket(" + getCapacity() + "," + seg.getY() + "," + seg.getR() + ")";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getCapacity()).append("{");
		for(int i=0; i<getSegments().size(); i++) {
			if(i>0) sb.append(';');
			sb.append(getSegments().get(i).toString());
		}
		sb.append("}");
		return sb.toString();
	}
	//return the image
	@Override
	public double f(double x) {
		if(isLinear()) {
			return capacity*x;
		}
		
		if(isTokenBuckect()) {
			Segment seg=segments.get(0);
			return seg.getY() + x*seg.getR();
		}
		
		Segment seg = null;
		for(int i=0; i<segments.size(); i++) {
			seg=segments.get(i);
			// Before the first breakpoint the linear part capacity*x applies.
			if(x < seg.getX()) {
				if(i==0) return capacity*x;
				seg=segments.get(i-1);
				return seg.getY() + (x-seg.getX())*seg.getR();
			}
		}
		if(seg==null) return Double.NaN;
		return seg.getY() + (x-seg.getX())*seg.getR();
	}
	//return instant of an image
	@Override
	public double inv(double y) {
		if(isLinear()) {
			return y/capacity;
		}
		
		if(isTokenBuckect()) {
			Segment seg=segments.get(0);
			// The burst is already reached at x=0, so smaller values have no instant.
			if(y<seg.getY()) return Double.NaN;
			return (y-seg.getY())/seg.getR();
		}
		
		Segment seg = null;
		for(int i=0; i<segments.size(); i++) {
			seg=segments.get(i);
			if(y < seg.getY()) {
				if(i==0) return y/capacity;
				seg=segments.get(i-1);
				return seg.getX() + (y-seg.getY())/seg.getR();
			}
		}
		if(seg==null) return Double.NaN;
		return seg.getX() + (y-seg.getY())/seg.getR();
	}
	//return the r parameter (the capacity for a linear function)
	public double getRate() {
		if(this.isLinear()) return capacity;
		Segment seg=segments.get(0);
		return seg.getR();
	}	
	//return the b parameter (0 for a linear function)
	public double getBurst() {
		if(this.isLinear()) return 0;
		Segment seg=segments.get(0);
		return seg.getY();
	}	
	// return the R parameter (only for STB)
	public double getLastR() {
		if(segments.isEmpty()) return capacity;
		// get last segment
		return segments.get(segments.size()-1).getR();
	}

	public static ShapedTokenBucket min(ShapedTokenBucket ac, ShapedTokenBucket tb) {
		if(!tb.isTokenBuckect()) {
			System.out.println("TODO-MARIN min: NON tb case");
			return ac;
		}
		if(ac.isLinear()) {
			// With a smaller slope, capacity*x stays under b+r*x for x>=0, provided the burst is
			// not negative.
			if(ac.capacity < tb.getRate()) return ac;
			return shape(tb, ac.capacity);
		}
		if(ac.isTokenBuckect()) {
			if(ac.getBurst()<tb.getBurst()) {
				// A smaller burst and a smaller rate mean ac lies below tb everywhere. Otherwise
				// the curves cross, and the combined bucket starts with the smaller burst.
				if(ac.getRate() < tb.getRate()) return ac;
				return new ShapedTokenBucket(ac.getRate(), ac.getBurst(), tb.getRate(), tb.getBurst());
			} else {
				if(ac.getRate() > tb.getRate()) return tb;
				return new ShapedTokenBucket(tb.getRate(), tb.getBurst(), ac.getRate(), ac.getBurst());
			}
		}
		if(ac.isSimple()) {
			System.out.println("TODO-MARIN min: simple case not managed");
			return ac;
		}
		System.out.println("TODO-MARIN min: combined case not managed");
		return ac;
	}
	
}
