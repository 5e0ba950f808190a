package com.tridium.mqttClientDriver.util;

import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttClientAbstractSubscriberPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BComponent;

/**
 * This class holds the information about the all subscribed topic and its subscribers (Proxy Ext).
 * 
 *
 */
public class MqttSubscriberTopics
{

  /**
   * To clear all subscriber objects and topic string from its data structure.
   */
  public void clearSubscriberMap()
  {
    // Each map is replaced rather than cleared, so a thread still iterating the old map finishes
    // over its old contents.
    if(!stringTopicMap.isEmpty())
    {
      stringTopicMap = new ConcurrentHashMap<String, BMqttClientAbstractSubscriberPoint>();
    }
    
    if(!wildCardTopicMap.isEmpty())
    {
      wildCardTopicMap = new ConcurrentHashMap<String, BMqttClientAbstractSubscriberPoint>();
    }
  }
  


  /**
   * To add topic and subscriber object to the map.
   * If topic consists of the wild card character (+, #) then it will add 
   * to {@link #wildCardTopicMap}.  
   * @param topic       String  topic to be added
   * @param comp        BMqttClientAbstractSubscriberPoint  subscribed proxy Ext
   * @return boolean
   */
  public boolean putTopic(String topic, BMqttClientAbstractSubscriberPoint comp)
  {
      // A topic with any '+' or '#' goes only into the wildcard map, so it is matched by pattern
      // and never by exact lookup.
      if(topic.contains(SINGLE_MATCHING_WILDCARD) || topic.contains(MULTI_MATCHING_WILDCARD))
      {
          wildCardTopicMap.put(topic, comp);
      }
      else
      {
          stringTopicMap.put(topic, comp);
      }
    // This always returns true; a topic already present just has its subscriber replaced.
    return true;
  }
  
  /**
   * To remove the topic and subscriber object from wild card topic map or string topic map.
   * @param topic  String
   * @return  BMqttClientAbstractSubscriberPoint
   */
  public BComponent removeTopic(String topic) 
  {
      if(topic.contains(SINGLE_MATCHING_WILDCARD) || topic.contains(MULTI_MATCHING_WILDCARD))
      {
          // Removal uses the exact filter string, so "a/+" and "a/#" are separate entries.
          return wildCardTopicMap.remove(topic);
      } else 
      {
          return stringTopicMap.remove(topic);
      } 
  }
  
  /**
   * To check the existence of the topic string in data structure.
   * @param topic  String
   * @return boolean  default value is {@code false}
   * Returns true, if topic is subscribed otherwise false.
   */
  
  public boolean isTopicAlreadySubscribed(String topic)
  {
    // This tests the exact string only. "a/b" is not reported as subscribed just because "a/#"
    // matches it.
    if(stringTopicMap.containsKey(topic) || wildCardTopicMap.containsKey(topic))
    {
      return true;
    }
    return false;
  }

    /**
     * Will return the list of all the subscribed point BMQTTSubscribeExts for topic
     * on which Mqtt Message is arrived.
     *
     * This method will also take care of the topic with wildcard characters
     * like '+' &  '#'.
     *
     * This method is used to iterate only through wildCardTopicMap instead of
     * iterating through entire stringTopicMap and wildCardTopicMap.
     *
     * <p>example:</p>
     * consider a topic which is added to stringTopicMap is : "mqtt/prvt/message/location"
     * consider a topic which is added to wildCardTopicMap is : "mqtt/#"
     * Mqtt received at : "mqtt/prvt/message/location"
     * then we have to call the point which is subscribed for topic "mqtt/prvt/message/location" and
     * also for topic "mqtt/#".
     *
     * @param topicWhereMessageArrived String
     * @return List<BMqttClientAbstractSubscriberPoint>
     */
    public List<BMqttClientAbstractSubscriberPoint> findAllSubscribedPoints(String topicWhereMessageArrived)
    {
        List<BMqttClientAbstractSubscriberPoint> points = new ArrayList<>();

        // An exact match is at most one point; all wildcard filters are then scanned, so one
        // message can reach several points.
        BMqttClientAbstractSubscriberPoint subsPoint = stringTopicMap.get(topicWhereMessageArrived);
        if(subsPoint != null) {
            points.add(subsPoint);
        }

        for(Map.Entry<String, BMqttClientAbstractSubscriberPoint> entry: wildCardTopicMap.entrySet())
        {
            if(checkForTopicMatching(entry.getKey(), topicWhereMessageArrived))
            {
                points.add(entry.getValue());
            }
        }
        return points;
    }

    /**
     * Method to check for requested criteria to be true of false.
     * @param topicOfPoint : topic of a proxy point from wildCardTopicMap
     * @param topicWhereMessageArrived : topic on which a mqtt message has arrived
     * @return true if topicOfPoint reach the level of topicWhereMessageArrived or have
     * a multi_matching_wildcard  false otherwise
     */
    private boolean checkForTopicMatching(String topicOfPoint, String topicWhereMessageArrived)
    {

        // split drops trailing empty strings, so "a/b/" and "a/b" split into the same levels.
        String[] topicOfPointArr = topicOfPoint.split(TOPIC_LEVEL_SEPARATOR);
        String[] topicWhereMessageArrivedArr = topicWhereMessageArrived.split(TOPIC_LEVEL_SEPARATOR);
        int topicWhereMessageArrivedLength = topicWhereMessageArrivedArr.length;

        // Looping till topicOfPoint to get the resolution whether a point
        // for the given topic is present or not
        for(int index=0; index< topicOfPointArr.length; index++)
        {
            // To handle case : a/b/c/stringTemp > a/b/c/stringTe
            if(index>=topicWhereMessageArrivedLength)
            {
                // The filter has more levels than the topic, so "a/b/c" cannot match "a/b", but a
                // trailing '#' also matches the parent level, so "a/#" matches "a".
                return MULTI_MATCHING_WILDCARD.equals(topicOfPointArr[index]);
            }
            // to handle negative MQTT/D/BTU/temperature> MQTT/D/BTU/+/temperature
            else if(topicWhereMessageArrivedArr[index].equals(topicOfPointArr[index]) ||
                    SINGLE_MATCHING_WILDCARD.equals(topicOfPointArr[index]))
            {
                continue;
            }
            // to handle positive MQTT/D/BTU/temperature/calserious > MQTT/D/BTU/#
            else if(MULTI_MATCHING_WILDCARD.equals(topicOfPointArr[index]))
            {
                // '#' matches everything from here down, so "a/#" matches "a/x/y". Filters
                // reaching this point always have at least one level below the prefix.
                return true;
            }

            else // to handle negative MQTT/D/BTU/uitemperature/calserious > MQTT/D/BTU/temperature/#
            {
                return false;
            }
        }

        // to handle this : MQTT/D/BTU/temperature > MQTT/D/BTU/temperature/ca/#
        // it will will return false for point as well as
        // Return true for point MQTT/D/BTU/temperature > MQTT/D/BTU/temperature/#
        if(topicOfPointArr.length < topicWhereMessageArrivedLength)
        {
            // Every filter level matched, but the topic has more levels, so "a/+" matches "a/b"
            // but not "a/b/c".
            return false;
        }

        return true;
    }

    /**
   * This method validates the topic for wildcard characters.
   * @param topicToSubscribe  MQTT topic.
   * @return boolean
   */
  public boolean isValidTopic(String topicToSubscribe)
  {
      boolean isValidTopic = true;
      // A topic holding '#' is checked by the '#' rule, and any '+' in it is also checked for
      // position.
      if(topicToSubscribe.contains(MULTI_MATCHING_WILDCARD))
      {
        isValidTopic = isValidMultiMatchingWildCardTopic(topicToSubscribe);
      }
      if(isValidTopic && topicToSubscribe.contains(SINGLE_MATCHING_WILDCARD))
      {
        isValidTopic = isValidSingleMatchingWildCardTopic(topicToSubscribe);
      }

      return isValidTopic;
  }

    /*
                Matching_wildcard:
                =================
                --------------------------------------------------------------------------------------------------
                topic input         topic match          TopicType
                --------------------------------------------------------------------------------------------------
                a/b/c/d             + /b/c/d             Valid
                a/b/c/d             a/+/c/d              Valid
                a/b/c/d             a/b/+/d              Valid
                a/b/c/d             a/b/c/+              Valid
                a/b/c/d             a/b/c/d +            Valid
                a/b/c/d             c/d/e/+/a/b          InValid

                --------------------------------------------------------------------------------------------------
     */
    private boolean isValidSingleMatchingWildCardTopic(String topicString)
    {
        boolean isValidSingleMatchingWildCardTopic = true;
        char singleLevelWildcardChar = SINGLE_MATCHING_WILDCARD.charAt(0);
        char topicLevelSeparatorChar = TOPIC_LEVEL_SEPARATOR.charAt(0);
        char[] chars = topicString.toCharArray();
        int len = chars.length;
        char prev = NUL, next = NUL;
        for (int i = 0; i < len; i++) {
            prev = i - 1 >= 0 ? chars[i - 1] : NUL;

            next = i + 1 < len ? chars[i + 1] : NUL;

            // A '+' must fill a whole level, so a character next to it must be '/' or the string
            // boundary. "a/+/c" passes and "a/b+/c" fails.
            if (chars[i] == singleLevelWildcardChar && ((prev != topicLevelSeparatorChar && prev != NUL) || ((next != topicLevelSeparatorChar) && (next != NUL))))
            {
                isValidSingleMatchingWildCardTopic = false;
                break;
            }
        }
        return isValidSingleMatchingWildCardTopic;
    }


    /*
            Non_Matching_wildcard:
            ================
        Scenario for #
        ----------------------------------------------------------------------------------------------------
        a/b/c/d     a/#    - valid
        a/b/c/d     a/#/b  - invalid (multi_level wildcard character must not be specified
        anywhere
                                    except at the end and preceded by a topic level separator)

        c/d/e/+/a/b - invalid (Single_level wildcard character must be occupying an entire
        level of the filter and may be specified anywhere within the topic filter)


        a/b/c/d     a/b/c/d        valid
        a/b/c/d     c/d            invalid
        a/b/c/d     a/b/c/d/e/f    valid

        ### Problem Statement :  a/b/c/d + another filter need to be added separately.
    */
    private boolean isValidMultiMatchingWildCardTopic(String topicToSubscribe)
    {
        boolean isValidTopic = true;
        // Only one '#' is allowed, and it must end the topic right after '/'. A lone "#" is
        // allowed by the length test, so "a/#" and "#" pass and "a/#/b" fails.
        if(isMoreThanOneMultiWildCardChar(topicToSubscribe) ||
                topicToSubscribe.contains(MULTI_MATCHING_WILDCARD) && ((topicToSubscribe.length()>1)
                && !topicToSubscribe.endsWith(MULTI_LEVEL_WILDCARD_PATTERN)))
        {
            isValidTopic = false;
        }

        return isValidTopic;
    }

    private boolean isMoreThanOneMultiWildCardChar(String topicToSubscribe)
    {
        boolean isMoreThanOneMultiWildCardChar = false;
        int lastIndex = 0;
        int count = 0;

        while(lastIndex != -1){

            // The search resumes after the last '#' found, so "a/#/#" counts two and stops early.
            lastIndex = topicToSubscribe.indexOf(MULTI_MATCHING_WILDCARD,lastIndex);

            if(lastIndex != -1){
                count ++;
                lastIndex += MULTI_MATCHING_WILDCARD.length();
            }

            if(count>1)
            {
                isMoreThanOneMultiWildCardChar = true;
                break;
            }
        }
        return isMoreThanOneMultiWildCardChar;
    }

    // This will hold all the topic where there is no wildcard matching charecter({+,#}) is present
    private ConcurrentHashMap<String, BMqttClientAbstractSubscriberPoint> stringTopicMap = new ConcurrentHashMap<String, BMqttClientAbstractSubscriberPoint>();
  
  // This will hold all the topic where there is any wildcard matching charecter({+,#}) is present
  private ConcurrentHashMap<String, BMqttClientAbstractSubscriberPoint> wildCardTopicMap = new ConcurrentHashMap<String, BMqttClientAbstractSubscriberPoint>();
  
  /**
   * The matching code relies on these being single characters, because charAt(0) is taken from
   * them.
   */
  private static String SINGLE_MATCHING_WILDCARD = "+";
  private static String MULTI_MATCHING_WILDCARD = "#";
  private static final String TOPIC_LEVEL_SEPARATOR = "/";
    private static final String MULTI_LEVEL_WILDCARD_PATTERN = TOPIC_LEVEL_SEPARATOR + MULTI_MATCHING_WILDCARD;
    private static final char NUL = 0;
}
