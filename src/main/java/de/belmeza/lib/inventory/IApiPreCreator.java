/*
 * Declares one factory method returning an ApiRequest builder of any type.
 */
package de.belmeza.lib.inventory;

import de.belmeza.lib.apicache.ApiRequest;

public interface IApiPreCreator {
    ApiRequest.Builder<?> preCreateApiRequest();
}
