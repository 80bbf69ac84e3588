// Stand-in for the captain backend (not the real server): the in-memory state, read from the seed file.
package captainbackend;

import java.util.*;

public class Model {
  public static class Car { public int id; public String brand, model, car_number; }

  public static class Captain {
    /**
     * available is the text "true" or "false", not a boolean, and starts as "false".
     */
    public int id; public String phone, password, name, email = "", avatar = "img/captain.png", status = "active",
      available = "false", time_zone = "Asia/Riyadh", googlekey, reset_code, token, device_id;
    /**
     * car_id, lat and lng are boxed so they can stay null, while balance starts at 0 and rate at
     * 5.
     */
    public double balance; public float rate = 5; public Integer car_id; public Double lat, lng;
    public List<Car> cars = new ArrayList<>();
  }

  public static class Client { public int id, ratings; public String name, phone, avatar = "img/client.png"; public float rate = 5; }

  public static class Order {
    public int id, client_id; public Integer captain_id, offered_to, conversation_id;
    /**
     * Coordinates, price and paid_amount are strings; paid_amount, finish_lat and finish_long have
     * no default and start null.
     */
    public String start_lat, start_long, start_address = "", end_lat, end_long, end_address = "", payment_type = "cash",
      order_type = "trip", order_src = "internal", price = "0", captain_status = "pending", icon, place_name = "",
      notes = "", package_type = "", service_name = "", num_hours = "", cartype = "", user_name = "", user_phone = "",
      datetime = "", paid_amount, finish_lat, finish_long;
    public double app_percent = 15; public Float captain_rating; public long started_at, finished_at;
    /**
     * LinkedHashMap keeps the bids, keyed by Integer, in the order they were put.
     */
    public Map<Integer, String> bids = new LinkedHashMap<>(); public List<Integer> withdrawn = new ArrayList<>();
  }

  /**
   * Title and body are kept once per language, en and ar.
   */
  public static class Notification { public int id, captain_id; public String title_en, title_ar, body_en, body_ar, date = ""; public boolean seen; }
  public static class Msg { public String from, content, type = "text", date = ""; public int user_id; public boolean seen; }
  public static class Conversation { public int id, order_id, client_id; public Integer captain_id; public List<Msg> messages = new ArrayList<>(); }
  public static class Card { public String code; public double amount; public boolean used; public Integer used_by; }
  public static class Settings {
    public List<String> rush_hours = new ArrayList<>(); public String rush_hour_percentage = "0"; public double speed_kmh = 40;
  }

  public Settings settings = new Settings();
  public List<Captain> captains = new ArrayList<>();
  public List<Client> clients = new ArrayList<>();
  public List<Order> orders = new ArrayList<>();
  public List<Notification> notifications = new ArrayList<>();
  public List<Conversation> conversations = new ArrayList<>();
  public List<Card> cards = new ArrayList<>();
}
