// Stand-in for the backend's stored records (part of the stand-in backend server, see StubServer):
// users, questions, answers, categories, saved records and the logged events, kept in memory.
// Times are UTC epoch seconds, the resolution of the wire format.
package stubserver;

import java.util.ArrayList;
import java.util.List;

public class Model {

    public static class User {
        public int id;
        public String name = "";
        public String email = "";
        public String phone = "";
        public String signature;
        /** Null when the account has no password (anonymous or social sign-in only). */
        public String password;
        public int status = 2;
        public int type = 1;
        public int gender;
        public int maritalStatus;
        public int custom;
        public int birthYear;
        public boolean anonymous;
        public boolean deleted;
        /** The linked provider account ids; null when not linked. */
        public String googleId;
        public String facebookId;
        public String deviceToken = "";
        public String deviceName;
        public String appVersion;
        public String osVersion;
        public long lastSeen;
        /** The last reported location, null when unset. */
        public String latitude;
        public String longitude;
        public int reviewStatus;
        public String customerId;

        public boolean isRabbi() {
            return type >= 2 && type <= 5;
        }

        public boolean isSuperAdmin() {
            return type == 5;
        }
    }

    public static class Question {
        public int id;
        public String title = "";
        public String detail = "";
        public int posterId;
        public int type;
        public int status = 1;
        public boolean isPrivate;
        public boolean isRtf;
        public boolean closed;
        public boolean isNotification;
        public Integer lockedBy;
        public boolean previouslyAnswered;
        public boolean answerPending;
        public String categoryIds = "";
        public List<String> imgNames = new ArrayList<>();
        public String publicId;
        public String referenceNumber;
        public Integer quotedQid;
        public long createdAt;
        public long updatedAt;
    }

    public static class Answer {
        public int id;
        public int questionId;
        public int posterId;
        public String detail = "";
        public boolean isRtf;
        public List<String> imgNames = new ArrayList<>();
        public long createdAt;
        public long updatedAt;
    }

    public static class Category {
        public int id;
        public String name;
        public Integer parentId;
        public long updatedAt;
    }

    /** One row per (user, question): a save or an un-save, with the time of the last change. */
    public static class SavedRecord {
        public int userId;
        public int questionId;
        public boolean saved;
        public long updatedAt;
    }

    /** A pending email or phone change, or a registration/reset code, waiting for its code. */
    public static class PendingCode {
        public int type;
        public String info;
        public String code;
        public int resends;
    }

    public static class Feedback {
        public Integer userId;
        public String text;
        public long at;
    }

    public static class Share {
        public int userId;
        public int contentType;
        public String socialMedia;
        public String data;
        public long at;
    }

    /** A donation payment intent recorded by cdps; paying is the billing side's part. */
    public static class Payment {
        public int userId;
        public boolean recurring;
        public boolean live;
        public int amountCents;
        public String productName;
        public String clientSecret;
        public String ephemeralKey;
        public String customerId;
        public long at;
    }
}
