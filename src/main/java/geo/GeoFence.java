package geo;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import java.util.List;

import org.json.JSONException;

/** Whether a location lies inside an area given as GeoJSON. */
public final class GeoFence {
    /**
     * @param geoJson a Polygon or MultiPolygon, or Features / a FeatureCollection of them
     * @return whether point lies inside one of its polygons (and outside that polygon's holes)
     * @throws JSONException if geoJson is not GeoJSON
     */
    public static boolean contains(Point point, String geoJson) throws JSONException {
        return contains(point.getPosition(), GeoJSON.parse(geoJson));
    }

    private static boolean contains(Position point, GeoJSONObject area) {
        if (area instanceof FeatureCollection) {
            for (Feature feature : ((FeatureCollection) area).getFeatures()) {
                if (contains(point, feature)) {
                    return true;
                }
            }
        } else if (area instanceof Feature) {
            return contains(point, ((Feature) area).getGeometry());
        } else if (area instanceof MultiPolygon) {
            for (Polygon polygon : ((MultiPolygon) area).getPolygons()) {
                if (contains(point, polygon)) {
                    return true;
                }
            }
        } else if (area instanceof Polygon) {
            List<Ring> rings = ((Polygon) area).getRings();
            if (rings.isEmpty() || !inside(point, rings.get(0))) {
                return false;
            }
            for (Ring hole : rings.subList(1, rings.size())) {
                if (inside(point, hole)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Ray casting: a ray from the point crosses the ring's edges an odd number of times when inside
    private static boolean inside(Position point, Ring ring) {
        List<Position> corners = ring.getPositions();
        boolean inside = false;
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            Position a = corners.get(i);
            Position b = corners.get(j);
            if ((a.getLatitude() > point.getLatitude()) != (b.getLatitude() > point.getLatitude())
                    && point.getLongitude() < (b.getLongitude() - a.getLongitude()) * (point.getLatitude() - a.getLatitude())
                            / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }
}
