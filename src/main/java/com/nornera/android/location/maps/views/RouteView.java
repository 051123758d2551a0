/*
 * Draws a planned walking route, and optionally the routing graph, for the floor given by
 * setFloorContext, and plans routes over a RouteGraph with a RouteFinder. Planning maps each point
 * to nearby graph vertices and adds a temporary vertex at their centroid, linked both ways to
 * them, before asking the finder for a path. The temporary start and end vertices are unlinked
 * from the graph before being replaced. planRouteBetween creates the finder and fixes its target,
 * while planRouteFrom reuses that finder and target to re-plan from a moving start. The bounds
 * computed by planRouteBetween are what the Centralizable getters report.
 */
package com.nornera.android.location.maps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.View;

import com.nornera.android.core.resources.ui.interfaces.Centralizable;
import com.nornera.android.core.resources.ui.interfaces.InteractiveChildInterface;
import com.nornera.android.core.resources.ui.util.UIUtil;
import com.nornera.android.core.resources.ui.views.ScalableViewInterface;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapImage;
import com.nornera.android.location.private_.CostFunction;
import com.nornera.android.location.private_.GraphEdge;
import com.nornera.android.location.private_.GraphNode;
import com.nornera.android.location.private_.GraphVertex;
import com.nornera.android.location.private_.MapElement;
import com.nornera.android.location.private_.RouteFinder;
import com.nornera.android.location.private_.RouteGraph;

import java.util.ArrayList;
import java.util.List;

public class RouteView extends View implements InteractiveChildInterface, Centralizable, ScalableViewInterface
{
	private RouteGraph<GraphNode>							graph;

	private RouteFinder<GraphNode>						finder;
	/**
	 * Latest route, drawn by drawRoute; only its vertices on the current floor are drawn.
	 */
	private List<GraphVertex<GraphNode>>				path;

	/**
	 * Temporary vertices added by addCentroidNode; they are kept so their back-edges can be
	 * removed before the next plan.
	 */
	private GraphVertex<GraphNode>						startNode;
	private GraphVertex<GraphNode>						endNode;
	private RetailMap map;
	private RetailMapImage								locator;
	/**
	 * Time of the last accepted planRouteFrom call, in elapsedRealtime milliseconds.
	 */
	private long lastRouteTime;

	/**
	 * Route bounds with margin from computeBounds; all are 0 until planRouteBetween finds a path.
	 */
	private float minX, minY;
	private float maxX, maxY;

	private CostFunction<GraphNode>						costFunction			= new DistanceFunction();
	private final Paint											graphPaint				= new Paint();
	private final Paint											routePaint;

	private boolean												drawGraph				= false;

	private float												scale					= 1f;

	public RouteView(Context context)
	{
		super(context);

		graphPaint.setColor(Color.GREEN);
		graphPaint.setStrokeWidth(1);
		graphPaint.setStyle(Style.STROKE);
		graphPaint.setAntiAlias(true);

		routePaint = new Paint();
		// The corner effect rounds the polyline's joins with radius 100, then the dash effect cuts
		// it into 20-pixel dashes with 4-pixel gaps.
		routePaint.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[] { 20, 4 }, 0), new CornerPathEffect(100)));
		routePaint.setColor(Color.RED);
		routePaint.setStrokeWidth(8);
		routePaint.setStyle(Style.STROKE);
		routePaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (drawGraph)
		{
			drawGraph(canvas);
		}

		drawRoute(canvas);
	}

	private void drawGraph(Canvas canvas)
	{
		if (graph == null || map == null)
		{
			return;
		}

		for (GraphVertex<GraphNode> vertex : graph.getVertices())
		{
			final GraphNode node = vertex.getValue();
			if (node.getFloor() != map.getFloor())
			{
				continue;
			}

			// The stroke width doubles as the radius of each vertex dot.
			canvas.drawCircle(node.getX(), node.getY(), graphPaint.getStrokeWidth(), graphPaint);

			for (GraphEdge<GraphNode> edge : vertex.getEdges())
			{
				final GraphNode end = edge.getTarget().getValue();
				canvas.drawLine(node.getX(), node.getY(), end.getX(), end.getY(), graphPaint);
			}
		}
	}

	/**
	 * Reused for every draw and reset each time, so drawRoute allocates no new Path.
	 */
	private final Path	path2	= new Path();

	private void drawRoute(Canvas canvas)
	{
		if (path == null || map == null)
		{
			return;
		}

		final int pathSize = path.size();
		path2.reset();
		boolean started = false;

		for (int i = 0; i < pathSize; ++i)
		{
			GraphNode node = path.get(i).getValue();

			if (node.getFloor() != map.getFloor())
			{
				continue;
			}

			// The first vertex on this floor starts the polyline, and each later one extends it.
			if (!started)
			{
				path2.moveTo(node.getX(), node.getY());
				started = true;
			}
			else
			{
				path2.lineTo(node.getX(), node.getY());
			}
		}

		canvas.drawPath(path2, routePaint);
	}

	public void setGraph(RouteGraph<GraphNode> graph)
	{
		this.graph = graph;
	}

	public int planRouteFrom(PointF pointOnMap, RetailMap map)
	{
		int numSteps = -1;
		long currentTime = SystemClock.elapsedRealtime();

		// Calls within 125 ms of the last accepted one are ignored and return -1. Example: after a
		// call accepted at 1000 ms, a call at 1100 ms is skipped because 1100 is not above 1125.
		if (currentTime > lastRouteTime + 125)
		{
			lastRouteTime = currentTime;

			final List<GraphVertex<GraphNode>> nodes = findNodesNear(pointOnMap, map);

			if (!Validator.isNullOrEmpty(nodes))
			{
				// The previous start vertex's back-edges are removed first so that it no longer
				// stays reachable from the graph.
				unlinkNode(startNode);
				startNode = addCentroidNode(nodes);

				final List<GraphVertex<GraphNode>> nodePath = finder.findPath(startNode);

				if (nodePath != null)
				{
					// Only the last entry is dropped here; the method returns the remaining count,
					// or -1 when the finder finds no path.
					nodePath.remove(nodePath.size() - 1);
					path = nodePath;
					invalidate();
					numSteps = path.size();
				}
			}
			else
			{
				path = null;
			}
		}

		return numSteps;
	}


	public int planRouteBetween(PointF pointOnSource, RetailMap source, PointF pointOnTarget, RetailMap target)
	{
		int numSteps = 0;

		final List<GraphVertex<GraphNode>> nodesSource = findNodesNear(pointOnSource, source);
		final List<GraphVertex<GraphNode>> nodesTarget = findNodesNear(pointOnTarget, target);

		if (!Validator.isNullOrEmpty(nodesSource) && !Validator.isNullOrEmpty(nodesTarget))
		{
			unlinkNode(startNode);
			unlinkNode(endNode);

			startNode = addCentroidNode(nodesSource);
			endNode = addCentroidNode(nodesTarget);

			// Path Finder
			finder = new RouteFinder<GraphNode>(graph);
			finder.setTarget(endNode, costFunction);

			List<GraphVertex<GraphNode>> nodePath = finder.findPath(startNode);

			if (nodePath != null)
			{
				// Both the first and last entries are dropped before the route is drawn and its
				// steps are counted.
				nodePath.remove(0);
				nodePath.remove(nodePath.size() - 1);
				final List<GraphVertex<GraphNode>> bounds = new ArrayList<>(nodePath);
				bounds.addAll(nodesSource);
				bounds.addAll(nodesTarget);
				// The bounds cover the route plus all near vertices at both ends; getRealX,
				// getRealY, getRealWidth and getRealHeight report them.
				computeBounds(bounds);
				path = nodePath;
				invalidate();
				numSteps = path.size();
			}
		}

		// Returns 0, not -1, when either end has no near vertices or no path is found.
		return numSteps;
	}

	// Removes the edges that other vertices hold back to this temporary node
	private void unlinkNode(GraphVertex<GraphNode> start)
	{
		if (start != null)
		{
			for (GraphEdge<GraphNode> edge : start.getEdges())
			{
				// Only edges pointing back to the temporary vertex are removed; its own edge list
				// is left as is.
				edge.getTarget().removeEdgeTo(start);
			}
		}
	}

	private void computeBounds(List<GraphVertex<GraphNode>> bounds)
	{
		minX = minY = 0;
		maxX = maxY = 0;
		if (bounds != null)
		{
			float minXOfVertices = Float.MAX_VALUE;
			float minYOfVertices = Float.MAX_VALUE;
			float maxXOfVertices = 0.0f;
			float maxYOfVertices = 0.0f;

			for (GraphVertex<GraphNode> graphVertex : bounds)
			{
				final float x = graphVertex.getValue().getX();
				final float y = graphVertex.getValue().getY();

				if (x < minXOfVertices)
				{
					minXOfVertices = x;
				}

				if (x > maxXOfVertices)
				{
					maxXOfVertices = x;
				}

				if (y < minYOfVertices)
				{
					minYOfVertices = y;
				}

				if (y > maxYOfVertices)
				{
					maxYOfVertices = y;
				}
			}

			// The margin grows with the current scale. Example: vertex x from 10 to 90 at scale 2
			// gives a margin of 100, so minX is −90 and maxX is 190.
			final float maxDist = 50 * scale;
			this.minX = minXOfVertices - maxDist;
			this.maxX = maxXOfVertices + maxDist;
			this.minY = minYOfVertices - maxDist;
			this.maxY = maxYOfVertices + maxDist;
		}
	}

	// Adds a vertex at the centroid of the given nodes, linked both ways to each of them
	private GraphVertex<GraphNode> addCentroidNode(List<GraphVertex<GraphNode>> nodes)
	{
		final GraphVertex<GraphNode> node = new GraphVertex<GraphNode>(computeCentroid(nodes));
		// Every link gets the same cost: the largest distance from the centroid to any of the
		// nodes. Example: nodes at (0,0) and (10,0) give centroid (5,0) and cost 5 on all four
		// edges, while a single node gives cost 0.
		double maxDist = 0;

		final PointF centroidPoint = new PointF(node.getValue().getX(), node.getValue().getY());

		for (GraphVertex<GraphNode> graphNode : nodes)
		{
			final PointF nodePoint = new PointF(graphNode.getValue().getX(), graphNode.getValue().getY());
			final double dist = UIUtil.calcDistance(centroidPoint, nodePoint);
			maxDist = dist > maxDist ? dist : maxDist;
		}

		for (GraphVertex<GraphNode> graphNode : nodes)
		{
			node.addEdge(new GraphEdge<GraphNode>(graphNode, maxDist));
			graphNode.addEdge(new GraphEdge<GraphNode>(node, maxDist));
		}

		return node;
	}

	private List<GraphVertex<GraphNode>> findNodesNear(PointF point, RetailMap map)
	{
		List<GraphVertex<GraphNode>> result = new ArrayList<>();

		if (graph == null || map == null)
		{
			// Returns null here but an empty list when nothing matches; callers treat both alike
			// through isNullOrEmpty.
			return null;
		}

		MapElement area = null;
		// The locator resolves the element only for the floor currently shown; a non-routable
		// element is ignored, so the nearest-vertex rule applies.
		if (this.map.equals(map))
		{
			area = locator.findElementAt(point);
			if (area != null && !area.isRoutable())
			{
				area = null;
			}
		}

		double minDist = Double.MAX_VALUE;
		for (GraphVertex<GraphNode> graphNodeVertex : graph.getVertices())
		{
			final GraphNode graphNode = graphNodeVertex.getValue();

			if (graphNode.getFloor() != map.getFloor())
			{
				continue;
			}

			// Inside a routable element, every vertex tagged with its id is collected, which may
			// be none. Otherwise only the single nearest vertex on the floor is kept, and the
			// first one wins ties.
			if (area != null)
			{
				if (area.getId().equals(graphNode.getElementId()))
				{
					result.add(graphNodeVertex);
				}
			}
			else
			{
				final double dist = UIUtil.calcDistance(point, new PointF(graphNode.getX(), graphNode.getY()));
				if (dist < minDist)
				{
					minDist = dist;
					result.clear();
					result.add(graphNodeVertex);
				}
			}
		}

		return result;
	}

	private GraphNode computeCentroid(List<GraphVertex<GraphNode>> nodes)
	{
		final GraphNode node = new GraphNode();

		float x = 0;
		float y = 0;

		for (GraphVertex<GraphNode> graphNode : nodes)
		{
			x += graphNode.getValue().getX();
			y += graphNode.getValue().getY();
		}

		// Callers pass only non-empty lists, since both the division and get(0) need at least one
		// node; floor, data and element id are copied from the first node.
		node.setX(x /nodes.size());
		node.setY(y / nodes.size());
		node.setFloor(nodes.get(0).getValue().getFloor());
		node.setData(nodes.get(0).getValue().getData());
		node.setElementId(nodes.get(0).getValue().getElementId());

		return node;
	}

	public void clearRoute()
	{
		// finder is created only in planRouteBetween, so this needs a prior planRouteBetween.
		finder.reset();
		path = null;
		invalidate();
	}

	public void setFloorContext(RetailMap mapData, RetailMapImage floorSVG)
	{
		map = mapData;
		locator = floorSVG;
	}

	public boolean hasGraph()
	{
		return graph != null;
	}

	public void setRouteColor(int color)
	{
		routePaint.setColor(color);
	}

	/**
	 * Gives the straight-line distance between the two vertices' x and y, as computed by
	 * UIUtil.calcDistance, without considering floor; planRouteBetween passes it with the target
	 * to setTarget.
	 */
	static class DistanceFunction implements CostFunction<GraphNode>
	{
		@Override
		public double distance(GraphVertex<GraphNode> start, GraphVertex<GraphNode> end)
		{
			return UIUtil.calcDistance(new PointF(start.getValue().getX(), start.getValue().getY()), new PointF(end.getValue().getX(),  end.getValue().getY()));
		}
	}

	@Override
	public float getScale()
	{
		return scale;
	}

	@Override
	public boolean setScale(float absoluteScale)
	{
		// Only computeBounds reads scale, for its margin, so the new value takes effect at the
		// next planRouteBetween.
		scale = absoluteScale;

		return false;
	}

	@Override
	public boolean isScalable()
	{
		return true;
	}

	@Override
	public boolean isToChangeScaleBoundaries()
	{
		return false;
	}

	@Override
	public boolean isToFitOnScreen()
	{
		return true;
	}

	@Override
	public float getRealX()
	{
		return minX;
	}

	@Override
	public float getRealY()
	{
		return minY;
	}

	@Override
	public float getXOnMap()
	{
		return 0;
	}

	@Override
	public float getYOnMap()
	{
		return 0;
	}

	@Override
	public float getRealWidth()
	{
		// Width and height stay 0 until a route has been bounded.
		return maxX - minX;
	}

	@Override
	public float getRealHeight()
	{
		return maxY - minY;
	}

	@Override
	public float getXOffset()
	{
		return 0;
	}

	@Override
	public float getYOffset()
	{
		return 0;
	}
}
