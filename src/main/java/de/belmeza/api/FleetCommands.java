package de.belmeza.api;

import androidx.annotation.NonNull;

import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.core.driver.Driver;

/**
 * Defines all commands to interact with the server and also,
 * by the definition of the path under which they can be reached as well as other options, how to interact with them.<br>
 * Many commands have a sub string <code>%s</code>, this string is a place holder that is replaced by the given arguments.
 * Some commands fill it in themselves when no argument is given.<br>
 */
public class FleetCommands {

    private static final String BASE_URL = "https://api.fleetservice.example/api/v1";
    private static final String BASE_URL_2 = "https://api.fleetservice.example/api/v2";

    /**
     * Each template is formatted with String.format, so a literal percent sign would have to be
     * written as %%. The {hash} segment is not a format specifier and passes through unchanged;
     * every IN_PATH entry carries one.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public enum Cmd implements ApiRequest.IApiCommand {
        /**
         * findBy returns EMPTY for an unknown or null command.
         */
        EMPTY("", BASE_URL, ApiRequest.HashMethod.NOTHING, true),

        // Authentication
        AUTH("/auth/login", BASE_URL, ApiRequest.HashMethod.NOTHING, true),
        SUBCONTRACTOR_AUTH("/subcontractors/auth/login", BASE_URL, ApiRequest.HashMethod.NOTHING, true),

        VIRTUAL_IMEI("/devices/virtual-imei", BASE_URL, ApiRequest.HashMethod.NOTHING, true),

        VIRTUAL_IMEI_CONFIRM("/devices/virtual-imei/confirm", BASE_URL, ApiRequest.HashMethod.NOTHING, true),

        SET_LICENSE_PLATE("/device-management/devices/%s/license-plate", BASE_URL, ApiRequest.HashMethod.NOTHING),


        /**
         * Request device information, addressed by the IMEI
         */
        DEVICE_PART("/devices/%s", BASE_URL, ApiRequest.HashMethod.NOTHING),

        PNA_OVER_API("/devices/gateway_entry", BASE_URL, ApiRequest.HashMethod.NOTHING),

        // Get all personal keys for a specific person
        GET_ALL_PERSONAL_KEYS("/persons/%s/{hash}/keys", BASE_URL_2, ApiRequest.HashMethod.IN_PATH),

        GET_COSTCENTERS_V2("/timerecording/persons/%s/{hash}/costcenters", BASE_URL_2, ApiRequest.HashMethod.IN_PATH),
        GET_ACTIVITIES_V2("/timerecording/{hash}/activities", BASE_URL_2, ApiRequest.HashMethod.IN_PATH),

        // Send booking
        BOOKING("/timerecording/bookings", BASE_URL, ApiRequest.HashMethod.NOTHING),

        // Get the last booking for a specific person
        GET_LAST_BOOKING("/timerecording/persons/%s/bookings/last", BASE_URL, ApiRequest.HashMethod.NOTHING),

        DRIVERLICENSE_CHECK("/driverlicences/check", BASE_URL, ApiRequest.HashMethod.NOTHING),
        DRIVERLICENSE_INFO_PERSON("/persons/%s/driverlicence/check", BASE_URL, ApiRequest.HashMethod.NOTHING),
        DRIVERLICENSE_INFO_RID("/driverlicences/%s/check", BASE_URL, ApiRequest.HashMethod.NOTHING),

        // Create a new costcenter
        CREATE_COSTCENTER("/timerecording/costcenters", BASE_URL, ApiRequest.HashMethod.NOTHING),


        /**
         * Get all firm properties. Similar to {@link #GET_PERSON_PROPERTIES}
         */
        @SuppressWarnings("SpellCheckingInspection")
        GET_FIRM_PROPERTIES("/device-management/devices/%s/{hash}/settings", BASE_URL, ApiRequest.HashMethod.IN_PATH),
        GET_PERSON_PROPERTIES("/device-management/devices/%s/%s/{hash}/settings", BASE_URL, ApiRequest.HashMethod.IN_PATH),

        GET_DEVICE_PROPERTIES("/device-management/devices?embed=properties", BASE_URL, ApiRequest.HashMethod.NOTHING),
        GET_REGISTERED_DEVICES("/device-management/devices", BASE_URL, ApiRequest.HashMethod.NOTHING),

        /**
         * These three share one path, so findBy always resolves that path to GET_CONNECT_CAR.
         */
        GET_CONNECT_CAR("/devices/%s/connections", BASE_URL, ApiRequest.HashMethod.NOTHING),
        CONNECT_CAR("/devices/%s/connections", BASE_URL, ApiRequest.HashMethod.NOTHING),
        DISCONNECT_CAR("/devices/%s/connections", BASE_URL, ApiRequest.HashMethod.NOTHING),

        TRANSLATE_TEXT("/translations/translate", BASE_URL, ApiRequest.HashMethod.NOTHING, true),
        GET_LANGUAGES("/translations/languages", BASE_URL, ApiRequest.HashMethod.NOTHING),

        /**
         * Get personal ranking for a given and unique driver
         */
        GET_DRIVER_BEH_RANKING("/persons/%s/driverbehaviour/%s/ranking", BASE_URL, ApiRequest.HashMethod.NOTHING),
        GET_DRIVER_BEH_RANKING_DETAILS("/persons/%s/driverbehaviour/%s/ranking/details", BASE_URL, ApiRequest.HashMethod.NOTHING),

        /**
         * Get personal driver behaviour details for a given and unique driver
         */
        GET_DRIVER_BEH_DETAILS("/persons/%s/driverbehaviour/%s/details", BASE_URL, ApiRequest.HashMethod.NOTHING),

        FETCH_ROUTES("/guidednavigation/getAssignedRoutes", BASE_URL, ApiRequest.HashMethod.NOTHING),
        FETCH_URL_TO_BCR("/guidednavigation/getDownloadUrl", BASE_URL, ApiRequest.HashMethod.NOTHING),

        CALCULATE_ROUTE("/routing/calcRoute", BASE_URL, ApiRequest.HashMethod.NOTHING),

        GET_FILE("/file-management/files/%s/download?with_trash=1", BASE_URL, ApiRequest.HashMethod.NOTHING, true),

        UPLOAD_IMAGE("/forms/file/upload/%s/%s/%s", BASE_URL, ApiRequest.HashMethod.NOTHING),

        /**
         * DEVICE_PART is concatenated through toString(), giving
         * "/devices/%s/driverbehaviour/personal/%s". DEVICE_PART must stay declared above this
         * entry, otherwise this is an illegal forward reference.
         */
        STATE_DRB(DEVICE_PART + "/driverbehaviour/personal/%s", BASE_URL, ApiRequest.HashMethod.NOTHING),
        STEER_TIMES("/persons/%s/drivertimes", BASE_URL_2, ApiRequest.HashMethod.NOTHING),

        STATE_TOLL_D8(DEVICE_PART + "/toll/personal/%s", BASE_URL, ApiRequest.HashMethod.NOTHING),
        STATE_TOLL(DEVICE_PART + "/toll", BASE_URL, ApiRequest.HashMethod.NOTHING),

        TOMTOM_TOKEN("/devices/tomtom/jwt", BASE_URL, ApiRequest.HashMethod.NOTHING),

        ;

        private final String mCommand, mBaseUrl;
        private final boolean mExcludeMasterBuddy;
        private final ApiRequest.HashMethod mHashed;

        /**
         * @param command  to transmit
         * @param baseUrl to interact with
         * @param hashed how the command is hashed
         */
        Cmd(String command, String baseUrl, ApiRequest.HashMethod hashed) {
            mCommand = command;
            mBaseUrl = baseUrl;
            mHashed = hashed;
            mExcludeMasterBuddy = false;
        }

        /**
         * @param command  to transmit
         * @param baseUrl to interact with
         * @param hashed how the command is hashed
         * @param excludeMasterBuddy whether the master buddy is excluded
         */
        Cmd(String command, String baseUrl, ApiRequest.HashMethod hashed, boolean excludeMasterBuddy) {
            mCommand = command;
            mBaseUrl = baseUrl;
            mHashed = hashed;
            mExcludeMasterBuddy = excludeMasterBuddy;
        }

        /**
         * This must return the raw template, because STATE_DRB, STATE_TOLL_D8 and STATE_TOLL build
         * their paths from DEVICE_PART through it.
         */
        @SuppressWarnings("RefusedBequest")
        @NonNull
        @Override
        public String toString() {
            return mCommand;
        }

        @Override
        public String baseUrl() {
            return mBaseUrl;
        }

        @Override
        public ApiRequest.HashMethod isHashed() {
            return mHashed;
        }

        @Override
        public boolean excludeMasterBuddy() {
            return mExcludeMasterBuddy;
        }

        /**
         * Fills the %s placeholders. String.format ignores extra arguments, and too few raise
         * MissingFormatArgumentException, a subclass of IllegalArgumentException. Templates
         * without %s ignore all arguments.
         */
        @NonNull
        @Override
        public String asUrlPath(@NonNull String... arguments) throws IllegalArgumentException {

            // Defaults apply only when no argument is given at all; passing any argument skips
            // them. For example, STEER_TIMES with no argument gives "/persons/<driver
            // key>/drivertimes". GET_DRIVER_BEH_RANKING given only one argument still needs a
            // second and fails.
            if (arguments.length == 0) {
                switch (this) {
                    case STATE_TOLL_D8:
                    // Fills in the device IMEI first and the driver key second.
                    case STATE_DRB: {
                        return String.format(mCommand, DeviceIdentification.get().getImei(), Driver.get().getKey());
                    }
                    // The ranking defaults to "current_week" for the current driver.
                    case GET_DRIVER_BEH_RANKING: {
                        return String.format(mCommand, Driver.get().getKey(), "current_week");
                    }
                    case STEER_TIMES: {
                        return String.format(mCommand, Driver.get().getKey());
                    }
                    case DEVICE_PART:
                    case STATE_TOLL: {
                        return String.format(mCommand, DeviceIdentification.get().getImei());
                    }
                    default:
                        break;
                }
            }

            // Example: DEVICE_PART.asUrlPath("123") gives "/devices/123".
            if (mCommand.contains("%s")) {
                // Reached by a template with %s that has no default and was given no arguments.
                if (arguments.length == 0)
                    throw new IllegalArgumentException("The argument is missing.");
                return String.format(mCommand, (Object[]) arguments);
            } else {
                return mCommand;
            }
        }

        @NonNull
        @Override
        public String asDefaultUrl(@NonNull String... arguments) throws IllegalArgumentException {
            // Joins the entry's base URL (v1 or v2) with the formatted path.
            return mBaseUrl + asUrlPath(arguments);
        }

        /**
         * Searches linearly by exact template string, and the first match wins.
         */
        public static Cmd findBy(String command) {
            for (Cmd candidate : Cmd.values()) {
                if (candidate.mCommand.equals(command)) {
                    return candidate;
                }
            }
            return EMPTY;
        }
    }

}
