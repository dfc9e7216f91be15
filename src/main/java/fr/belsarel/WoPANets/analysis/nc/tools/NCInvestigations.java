/*
 * Searches the translated network for 17 flows whose entry and exit nodes are all distinct, and
 * prints them as a grid-placed table. xxx retries up to 2048 shuffled flow orders, refilling the
 * shared ins, outs and infos fields each time and merging near-duplicate paths through Info.equals
 * and equalsPath. Kept flows are placed on a 6-column grid of 34 slots by assign, and the first
 * attempt passing every check is printed.
 */
package fr.belsarel.WoPANets.analysis.nc.tools;

import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.translator.NCTranslator;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.model.Key;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class NCInvestigations
{
	// maximum Levenshtein distance for two paths to be considered equal
	private int maxPathDistance = 9;

	public void xxx(Project prj)
	{
		NCTranslator translator = new NCTranslator(prj);
		boolean backup = false;
		translator.quickTranslate(backup);
		NCNetwork graph = translator.getResultGraph();

		outer:for (int u = 0; u < 1 << 11; u++)
		{
			int nbSkip = 0;
			int nbTotal = 0;

			// These are fields, so they must be emptied each attempt or earlier attempts would
			// leak into the counts.
			ins.clear(); outs.clear(); infos.clear();

			ArrayList<NCFlow> flows = new ArrayList<>(graph.getFlows());
			// Shuffling changes which near-equal path is kept first and which flows the greedy
			// pick below keeps.
			Collections.shuffle(flows);

			for (NCFlow ncFlow : flows)
			{
				for (List<NCNode> nodes : ncFlow.getPathes().values())
				{
					// Index 1 is the entry node and the last index the exit; the path string joins
					// only the nodes between them.
					NCNode nc0 = nodes.get(1);
					NCNode nc1 = nodes.get(nodes.size() - 1);
					String path = "";
					for (int i = 2; i < nodes.size() - 1; i++)
					{
						path += nodes.get(i).getName();
					}
					Info inf = new Info(
							nodes.size(),
							VRConvert.atoi(ncFlow.getTechElement().getValue(Key.FLOW_PAY_LOAD_SIZE_MAX)),
							VRConvert.atoi(ncFlow.getTechElement().getValue(Key.FLOW_PERIOD)),
							VRConvert.atoi(ncFlow.getTechElement().getValue(Key.FLOW_DEADLINE)),
							path
							);
					nbTotal++;

					// contains uses Info.equals, so equal numbers plus a path within Levenshtein
					// distance 9 count as a repeat.
					if (infos.contains(inf))
						nbSkip++;
					else
					{
						infos.add(inf);
						inf.in = nc0;
						inf.out = nc1;
						inf.flow = ncFlow;
						push(nc0, ins, inf);
						push(nc1, outs, inf);
					}
				}
			}
			// Rejects more than 42 distinct entry and exit names, or more than 36 distinct infos.
			if (ins.size() + outs.size() > 42)
				continue;
			if (nbTotal - nbSkip > 36)
				continue;

			ArrayList<String> nodes = new ArrayList<>();
			ArrayList<Info> kepts = new ArrayList<>();
			for (Info inf : infos)
			{
				String in = inf.in.getName();
				String out = inf.out.getName();
				if (nodes.contains(in) || nodes.contains(out))
					continue;
				nodes.add(in);
				nodes.add(out);
				kepts.add(inf);
			}
			// Two names are added per kept info, so 34 nodes means exactly 17 kept.
			if (kepts.size() != 17 || nodes.size() != 34)
			{
				System.out.printf("%3d. Kept %d, actual %d, Nodes %d\n", u, nbTotal - nbSkip, kepts.size(), nodes.size());
				continue;
			}
			
			int kTime = 64;
			int kMFS = 16;
			int overHead = 1;
			StringBuilder sb = new StringBuilder();
			// Slot 0 holds a filler so only slots 1 to 34 are free; slot i is column i % 6, row i
			// / 6.
			nodes.clear(); nodes.add("x"); for (int i = 0; i < 34; i++) nodes.add("");
			
			for (Info inf : kepts)
			{
				String in = inf.in.getName();
				String out = inf.out.getName();
				// Path length over three is the wanted grid distance, e.g. 10 nodes asks for 3.
				if (!assign(nodes, in, out, inf.size / 3))
					continue outer;
				int iIn = nodes.indexOf(in);
				int iOut = nodes.indexOf(out);
				
				sb.append(String.format("# %s => %s (%s)\n", in, out, inf.flow.getName()));
				sb.append(String.format("%d, %d, %d, %d, %d, %d, %d, 0, %d, 0\n",
						iIn % 6, iIn / 6, iOut % 6, iOut / 6, inf.MFS / kMFS, inf.BAG * kTime, inf.deadline * kTime, overHead));
			}
			
			System.out.println(sb.toString());
			break;
		}

	}

	/**
	 * Puts the entry in the first empty slot, then the exit in the empty slot whose grid Manhattan
	 * distance is nearest to distance, lowest index on ties; e.g. entry slot 1 (column 1, row 0)
	 * with distance 3 picks slot 4.
	 */
	private boolean assign(ArrayList<String> nodes, String in, String out, int distance)
	{
		int inOk = -1;
		int outOk = -1;
		int distanceDeltaBest = 100;
		for (int i = 1; i < nodes.size(); i++)
		{
			if (nodes.get(i).isEmpty())
			{
				inOk = i;
				break;
			}
		}
		for (int i = 1; i < nodes.size(); i++)
		{
			if(i == inOk)
				continue;
			if (nodes.get(i).isEmpty())
			{
				int o = i;
				int distInOut = Math.abs(Math.abs(inOk % 6 - o % 6) + Math.abs(inOk / 6 - o / 6) - distance);
				if (distInOut < distanceDeltaBest)
				{
					outOk = o;
					distanceDeltaBest = distInOut;
				}
			}
		}
		// False when fewer than two empty slots remain, which aborts the attempt.
		if (inOk <= 0 || outOk <= 0)
			return false;
		nodes.set(inOk, in);
		nodes.set(outOk, out);
		return true;
	}

	public boolean equalsPath(String first, String second)
	{
		int d = LevenshteinDistance.getDefaultInstance().apply(first, second); 
		if (d <= maxPathDistance)
			return true;
		return false;		
	}

	private void push(NCNode node, TreeMap<String, ArrayList<Info>> map, Info inf)
	{
		String key = node.getName();
		ArrayList<Info> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<>();
			map.put(key, list);
		}
		list.add(inf);
	}

	TreeMap<String, ArrayList<Info>> ins = new TreeMap<>();
	TreeMap<String, ArrayList<Info>> outs = new TreeMap<>();
	ArrayList<Info> infos = new ArrayList<>();

	class Info
	{
		int size, MFS, BAG, deadline;
		String path;
		NCNode in, out;
		NCFlow flow;
		
		public Info(int size, int mFS, int bAG, int deadline, String path)
		{
			this.size = size;
			MFS = mFS;
			BAG = bAG;
			this.deadline = deadline;
			this.path = path;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof Info)
			{
				Info i = (Info) obj;
				if (i.size == size && i.MFS == MFS && i.BAG == BAG && i.deadline == deadline && equalsPath(path, i.path))
					return true;
				else
					return false;
			}
			return super.equals(obj);
		}
	}

}
