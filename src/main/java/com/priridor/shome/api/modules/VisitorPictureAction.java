/*
 * Thin wrappers over ApiHttpClient for visitor pictures. One loads a page of a user's pictures
 * through a PageRequest built from page number and size; the other removes pictures by an ids
 * string. Both return the client's string, or null after printing any exception.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.api.ApiHttpClient;
import com.priridor.shome.entity.page.PageRequest;
import com.priridor.shome.entity.page.Pageable;

public class VisitorPictureAction extends ApiAction {
    
    
    public static String loadVisitorPictureInfo(String username, int currentPage, int pageSize) {
        
        String visitorPictures = null;
        
        Pageable page;
        try {
            page = new PageRequest(currentPage, pageSize);
            visitorPictures= ApiHttpClient.getVisitorImages(username, page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return visitorPictures;
    }
    
    public static String removeSelectedItems(String ids) {
        String result = null;
        try {
            result = ApiHttpClient.removeVisitorPictoureByIds(ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
}
