/*
 * Declares the calls made to the server: fetching dentists, children and events, and sending a
 * push token, pictures and children, most answering through a callback.
 */
package app.fairy.db;

import java.util.List;

public interface ServerApi {
   void fetchDentists(CountCallback dentistCallback);
    void fetchChildren(ListCallback listCallback);
    void sendPushToken(String token);
    void requestMonthsSince(String date, ApiCallback apiCallback);
    void sendPictures(List dentists, CoinsCallback coinsCallback);
    void sendChildren(List children,
                              ChildListCallback childListCallback);

    void fetchEvents(ListLoadCallback listLoadCallback);
}
