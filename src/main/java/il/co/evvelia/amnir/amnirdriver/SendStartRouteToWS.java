/*
 * Sends a "startRoute" request whose only own field is the device model, and on a successful reply
 * stores the route settings it carries through the Utils setters, then opens StartRouteActivity
 * with the full reply. The base SendToWS adds the common fields, sends the request through the
 * message queue and then calls exactly one of treatJSONReply, treatOfflineState or treatError.
 * Each of these, including the JSONException catch inside treatJSONReply, clears the main screen's
 * wait indicator when that screen exists. Offline sending is disabled, so an unanswered request
 * ends in treatOfflineState with a beep and a toast.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.content.Intent;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Info;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class SendStartRouteToWS  extends  SendToWS {


    /**
     * Kept as an Activity because startActivity and several Utils setters need it;
     * getCallerContext returns the same object typed as Context.
     */
    private final Activity callerActivity;

    /**
     * canSendOffline is false, and maxWait becomes the reply deadline that the base class adds to
     * the scheduling time.
     */
    public SendStartRouteToWS( Activity caller, long maxWait) {
        super("startRoute", caller, false, maxWait );
        this.callerActivity = caller;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        // Only the device details are set here; driverId, routeId, location and the other common
        // fields are added by SendToWS.onPreExecute after this returns.
        return new JSONObject().put( "model"  , AL_Info.getAndroidDetails() );
    }

    @Override
    protected void treatJSONReply(JSONObject theJson, boolean isOK, String message) throws JSONException {
        try {
            // On a failed reply the server message is shown (while the main screen exists) and
            // nothing is stored.
            if ( !isOK ) {
                if ( MainActivity.curInstance!=null ) {
                    MainActivity.curInstance.refreshParams( message );
                    MainActivity.curInstance.safeStopShowWaiting ();
                }
                return;
            }

            String theRoute = null;
            // A missing or null "route" is stored as an empty string, so later requests built by
            // SendToWS send routeId "0".
            theRoute = (!theJson.has("route"       ) || theJson.isNull("route"       ) ) ? "" :  theJson.getString("route"       );
            Utils.setRouteId( this.callerActivity, theRoute );


            // Both targets default to 0 when absent or null; a non-numeric value makes getInt
            // throw, which jumps to the catch at the end and skips every later step.
            Integer dailySrvsTarget   = (!theJson.has("dailySrvsTarget"  ) || theJson.isNull("dailySrvsTarget"  ) ) ? 0 :  theJson.getInt("dailySrvsTarget"  );
            Integer dailyWeightTarget = (!theJson.has("dailyWeightTarget") || theJson.isNull("dailyWeightTarget") ) ? 0 :  theJson.getInt("dailyWeightTarget");
            Utils.setDailySrvsTarget( this.callerActivity, dailySrvsTarget );
            Utils.setDailyWeightTarget( this.callerActivity, dailyWeightTarget );



            // handle the skip-reasons (of Point, BY DEFAULT):
            KodAndText[] skipReasons = {
                    new KodAndText( 0, "---" )
            };
            // With the key present, the stored array is one longer than the server list: slot 0
            // holds the (0, "---") placeholder and server entry k lands at slot k+1. For example,
            // two reasons give the slots placeholder, json[0] and json[1].
            if ( theJson.has("skipReasons") && !theJson.isNull("skipReasons") ) {

                JSONArray skipReasonsJson  = theJson.getJSONArray("skipReasons");
                skipReasons = new KodAndText[ skipReasonsJson.length()+1 ];
                int i=0;
                skipReasons[i++] = new KodAndText( 0, "---" );
                while ( i<skipReasons.length ) {
                    // The index is i-1 because slot 0 is already taken by the placeholder; each
                    // element must hold "kod" and "text", otherwise getInt or getString throws.
                    JSONObject theReason = (JSONObject) skipReasonsJson.get( i-1 );
                    skipReasons[i++] = new KodAndText( theReason.getInt("kod"), theReason.getString("text") );
                }
            }
            // Stored even when the key is absent, in which case only the placeholder array is
            // saved.
            Utils.setPossibleSkipReasons( this.getCallerContext(), skipReasons );


            // handle the skip-reasons (of Point, if-the-current-status-is-inside-a-point -- if any, than by-default it is the same as above) :
            if ( theJson.has("skipReasonsWhileInPoint") && !theJson.isNull("skipReasonsWhileInPoint") ) {

                // Built the same way as the default skip reasons, with the placeholder in slot 0.
                JSONArray skipReasonsInsidePointJson  = theJson.getJSONArray("skipReasonsWhileInPoint");
                KodAndText[] skipReasonsInsidePoint = new KodAndText[ skipReasonsInsidePointJson.length()+1 ];
                int i=0;
                skipReasonsInsidePoint[i++] = new KodAndText( 0, "---" );
                while ( i<skipReasonsInsidePoint.length ) {
                    JSONObject theReason = (JSONObject) skipReasonsInsidePointJson.get( i-1 );
                    skipReasonsInsidePoint[i++] = new KodAndText( theReason.getInt("kod"), theReason.getString("text") );
                }
                Utils.setPossibleSkipReasonsInsidePoint( this.getCallerContext(), skipReasonsInsidePoint );
            } else {
                // Without a dedicated list, the same array stored as the default skip reasons is
                // stored for inside-point use as well.
                Utils.setPossibleSkipReasonsInsidePoint( this.getCallerContext(), skipReasons );
            }


            // handle the skip-reasons which requires picture (of Point, BY DEFAULT)
            if ( theJson.has("skipReasonsRequiringPicture") && !theJson.isNull("skipReasonsRequiringPicture") ) {

                // Plain reason codes with no placeholder; the array length equals the server
                // list's length.
                JSONArray skipReasonsRequiringPictureJson  = theJson.getJSONArray("skipReasonsRequiringPicture");
                int[] skipReasonsRequiringPicture = new int[ skipReasonsRequiringPictureJson.length() ];
                for ( int i=0 ; i<skipReasonsRequiringPicture.length ; ++i ) {
                    skipReasonsRequiringPicture[i]  =  skipReasonsRequiringPictureJson.getInt( i );
                }

                Utils.setSkipReasonsRequiringPicture( this.getCallerContext(), skipReasonsRequiringPicture );

            } else {
                // An absent key stores an empty array, which replaces any codes stored by an
                // earlier start.
                Utils.setSkipReasonsRequiringPicture( this.getCallerContext(), new int[0] );
            }


            // handle the field-remarks (of Point, BY DEFAULT)
            if ( theJson.has("fieldRemarks") && !theJson.isNull("fieldRemarks") ) {

                // Same layout as the skip reasons: placeholder first, then server entries shifted
                // by one.
                JSONArray fieldRemarksJson  = theJson.getJSONArray("fieldRemarks");
                KodAndText[] fieldRemarks = new KodAndText[ fieldRemarksJson.length()+1 ];
                int i=0;
                fieldRemarks[i++] = new KodAndText( 0, "---" );
                while ( i<fieldRemarks.length ) {
                    JSONObject theRemark = (JSONObject) fieldRemarksJson.get( i-1 );
                    fieldRemarks[i++] = new KodAndText( theRemark.getInt("kod"), theRemark.getString("text") );
                }
                Utils.setPossibleFieldRemarks( this.getCallerContext(), fieldRemarks );

            } else {
                // Absent remarks still store a one-entry array that holds only the placeholder.
                Utils.setPossibleFieldRemarks( this.getCallerContext(), new KodAndText[]{ new KodAndText( 0, "---" ) } );
            }


            // handle the remarks which requires picture
            if ( theJson.has("remarksRequiringPicture") && !theJson.isNull("remarksRequiringPicture") ) {

                // Codes are copied one for one; getInt throws on any entry that is not numeric.
                JSONArray remarksRequiringPictureJson  = theJson.getJSONArray("remarksRequiringPicture");
                int[] remarksRequiringPicture = new int[ remarksRequiringPictureJson.length() ];
                for ( int i=0 ; i<remarksRequiringPicture.length ; ++i ) {
                    remarksRequiringPicture[i]  =  remarksRequiringPictureJson.getInt( i );
                }

                Utils.setRemarksRequiringPicture( this.getCallerContext(), remarksRequiringPicture );

            } else {
                Utils.setRemarksRequiringPicture( this.getCallerContext(), new int[0] );
            }


            // handle the remarks for quantity=0
            if ( theJson.has("remarksForQuantityZero") && !theJson.isNull("remarksForQuantityZero") ) {

                // Same code-list handling as the picture lists, and an empty array is stored when
                // the key is absent.
                JSONArray remarksForQuantityZeroJson  = theJson.getJSONArray("remarksForQuantityZero");
                int[] remarksForQuantityZero = new int[ remarksForQuantityZeroJson.length() ];
                for ( int i=0 ; i<remarksForQuantityZero.length ; ++i ) {
                    remarksForQuantityZero[i]  =  remarksForQuantityZeroJson.getInt( i );
                }

                Utils.setRemarksForQuantityZero( this.getCallerContext(), remarksForQuantityZero );

            } else {
                Utils.setRemarksForQuantityZero( this.getCallerContext(), new int[0] );
            }

            // handle the remarks for ANY quantity
            if ( theJson.has("remarksForAnyQuantity") && !theJson.isNull("remarksForAnyQuantity") ) {

                // The JSON key is "remarksForAnyQuantity" while the local names use "QuantityAny";
                // the setter below receives the copied codes.
                JSONArray remarksForQuantityAnyJson  = theJson.getJSONArray("remarksForAnyQuantity");
                int[] remarksForQuantityAny = new int[ remarksForQuantityAnyJson.length() ];
                for ( int i=0 ; i<remarksForQuantityAny.length ; ++i ) {
                    remarksForQuantityAny[i]  =  remarksForQuantityAnyJson.getInt( i );
                }

                Utils.setRemarksForQuantityAny( this.getCallerContext(), remarksForQuantityAny );

            } else {
                Utils.setRemarksForQuantityAny( this.getCallerContext(), new int[0] );
            }


            // handle the Operation-skip-reasons (of Operation, BY DEFAULT):
            KodAndText[] operationSkipReasons = {
                    new KodAndText( 0, "---" )
            };
            // The key is read into the operation skip list; without it, only the placeholder entry
            // is stored.
            if ( theJson.has("operationSkipReasons") && !theJson.isNull("operationSkipReasons") ) {

                JSONArray operationSkipRemarksJson  = theJson.getJSONArray("operationSkipReasons");
                operationSkipReasons = new KodAndText[ operationSkipRemarksJson.length()+1 ];
                int i=0;
                operationSkipReasons[i++] = new KodAndText( 0, "---" );
                while ( i<operationSkipReasons.length ) {
                    JSONObject theReason = (JSONObject) operationSkipRemarksJson.get( i-1 );
                    operationSkipReasons[i++] = new KodAndText( theReason.getInt("kod"), theReason.getString("text") );
                }
            }
            Utils.setPossibleOperationSkipReasons( this.getCallerContext(), operationSkipReasons );


            // handle the field-remarks (OF CONTAINERS)
            if ( theJson.has("containersRemarks") && !theJson.isNull("containersRemarks") ) {

                // Container remarks follow the placeholder-first layout used for the point
                // remarks.
                JSONArray remarksJson = theJson.getJSONArray("containersRemarks");
                KodAndText[] remarks = new KodAndText[ remarksJson.length()+1 ];
                int i=0;
                remarks[i++] = new KodAndText( 0, "---" );
                while ( i<remarks.length ) {
                    JSONObject theRemark = (JSONObject) remarksJson.get( i-1 );
                    remarks[i++] = new KodAndText( theRemark.getInt("kod"), theRemark.getString("text") );
                }
                Utils.setContainersRemarks( this.getCallerContext(), remarks );

            } else {
                Utils.setContainersRemarks( this.getCallerContext(), new KodAndText[]{ new KodAndText( 0, "---" ) } );
            }


            // The stored visited and skipped state is replaced by a fresh object and saved only
            // when isResetNeeded reports that a reset is due; otherwise the stored state is left
            // as it is.
            VisitedAndSkipped curVisitedAndSkipped = Utils.getVisitedAndSkipped( this.callerActivity );
            int lastDriverId = Utils.getDriverIdAsInt( this.callerActivity );
            int lastProdType = Utils.getProdType( this.callerActivity );
            boolean needResetVisited = curVisitedAndSkipped.isResetNeeded( this.callerActivity );
            if ( needResetVisited ) {
                curVisitedAndSkipped = new VisitedAndSkipped( this.callerActivity );
                Utils.setVisitedAndSkipped( this.callerActivity, curVisitedAndSkipped  );
            }


            // handle isMaint :
            boolean isMaint = false;
            // Defaults to false when the key is absent or null.
            isMaint = ( !theJson.has("isMaint") || theJson.isNull("isMaint") ) ?  false : theJson.getBoolean("isMaint") ;
            Utils.setIsMaint( this.callerActivity, isMaint );


            // handle contEmployees :
            if ( theJson.has("contEmp") && !theJson.isNull("contEmp") ) {
                // Employees are read from "id" and "name", with no placeholder, so the array
                // length matches the server list.
                JSONArray contEmpJson  = theJson.getJSONArray("contEmp");
                KodAndText[] contEmp = new KodAndText[  contEmpJson.length() ];
                for ( int i=0 ; i<contEmpJson.length() ; ++i ) {
                    JSONObject theCont = (JSONObject) contEmpJson.get( i );
                    contEmp[i] = new KodAndText(  theCont.getInt("id"), theCont.getString("name") );
                }
                Utils.setContEmployees( this.getCallerContext(), contEmp );
            }
            else {
                // An absent list stores null, not an empty array, so readers of this setting have
                // to handle null.
                Utils.setContEmployees( this.getCallerContext(), null );
            }


            // handle the reported-points :
            Integer repPoints = 0;
            // Defaults to 0 when absent or null.
            repPoints = (!theJson.has("repPoints"  ) || theJson.isNull("repPoints"  ) ) ? 0 :  theJson.getInt("repPoints"  );
            Utils.setReportedPoints( this.callerActivity, repPoints );


            // The wait indicator is cleared before the offline-data request starts and the next
            // screen opens.
            if ( MainActivity.curInstance!=null ) {
                MainActivity.curInstance.safeStopShowWaiting ();
            }


            // request the offline data from the server
            Utils.executeAsyncTask( new SendOfflineDataRequestToWS( this.getCallerContext() ) );



            // The raw reply text travels as an extra, so StartRouteActivity can read fields beyond
            // the ones stored above.
            Intent nextIntent = new Intent( this.callerActivity, StartRouteActivity.class );
            nextIntent.putExtra( "il.co.evvelia.amnir.amnirdriver.startRoute.EXTRA_JSON", theJson.toString() );
            callerActivity.startActivity( nextIntent );



        } catch (JSONException e) {
            // A JSONException at any step stops the steps after it, while settings stored before
            // the failing step stay stored.
            AL.logWarning("SendStartRouteToWS", e );
            Utils.showWarning( e.getMessage(), null );
            if ( MainActivity.curInstance!=null ) {
                MainActivity.curInstance.safeStopShowWaiting ();
            }
        }
    }

    @Override
    protected void treatOfflineState() {
        // Reached when the queue returns no reply; the warning text comes from a string resource
        // and is shown as a toast and logged.
        Utils.beep();
        String message = this.getCallerContext().getString( R.string.warn_cannot_access_server );
        MainActivity.safeToast( message );
        AL.logWarning(  message );
        if ( MainActivity.curInstance!=null ) {
            MainActivity.curInstance.safeStopShowWaiting ();
        }
    }

    @Override
    protected void treatError(Throwable e) {
        // Any failure reported by the base class puts a fixed failure text on the main screen and
        // clears its wait indicator.
        AL.logWarning( "In SenStartRouteToWS", e );
        if ( MainActivity.curInstance!=null ) {
            MainActivity.curInstance.refreshParams("Send start-route failed");
            MainActivity.curInstance.safeStopShowWaiting ();
        }
    }
}
