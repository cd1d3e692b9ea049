// Stand-in for the AMap search SDK (a web service): the type of a route answer that is never computed (the
// app asks only for walking routes).
package com.amap.api.services.route;

public class DriveRouteResult {
}
